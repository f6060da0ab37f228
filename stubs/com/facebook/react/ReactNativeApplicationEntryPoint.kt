// Stand-in for React Native's ReactNativeApplicationEntryPoint. The real one loads the native
// libraries of React Native, which a JVM can't load; here there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
