// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter is the
// JavaScript module through which native code emits events.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
