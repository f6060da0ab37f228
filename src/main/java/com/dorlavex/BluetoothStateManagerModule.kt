/*
 * Exposes Bluetooth power state to JavaScript by forwarding bridge calls to one
 * BluetoothStateManager. addListener and removeListeners keep a subscriber count, so the state
 * receiver starts for the first subscriber and stops once the count reaches zero. Bridge teardown
 * also stops it.
 */
package com.dorlavex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.dorlavex.discovery.BluetoothStateManager

@ReactModule(name = BluetoothStateManagerModule.NAME)
class BluetoothStateManagerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var listenerCount = 0
  private val bluetoothStateManager = BluetoothStateManager(reactContext)

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1
    if (listenerCount == 1) {
      this.bluetoothStateManager.startListening()
    }
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    listenerCount -= count
    // The count is clamped at zero, so extra removals cannot push it negative and stop the next
    // addListener from starting the receiver.
    if (listenerCount <= 0) {
      listenerCount = 0;
      this.bluetoothStateManager.stopListening()
    }
  }

  @ReactMethod
  fun getState(promise: Promise) {
    this.bluetoothStateManager.getState(promise)
  }

  @ReactMethod
  fun requestToEnable(promise: Promise) {
    this.bluetoothStateManager.requestToEnable(promise)
  }

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    this.bluetoothStateManager.onDestroy()
  }

  companion object {
    const val NAME = "BluetoothStateManager"
  }
}
