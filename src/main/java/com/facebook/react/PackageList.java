package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's autolinking list, as React Native's autolinking generates it: the packages of the
 * native libraries that the app depends on.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new com.dorlavex.DorlaVexPackage()
    ));
  }
}
