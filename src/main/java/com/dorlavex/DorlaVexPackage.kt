package com.dorlavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers the printer library's modules with the React host. */
class DorlaVexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DorlaVexModule(reactContext), BluetoothStateManagerModule(reactContext))
}
