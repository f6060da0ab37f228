/*
 * Exposes Bluetooth device discovery, printer connection tests, raw byte and image printing, and
 * disconnection to JavaScript as a React Native module; every entry point settles a Promise.
 * Scanning, stopping and disconnecting run directly on the calling thread and reject on an
 * exception, while testConnection, printRaw and printImage run in the module's Main-dispatched
 * coroutine scope and resolve a map with success=false instead of rejecting. The three helpers are
 * built once with the context and shared by all calls, and onCatalystInstanceDestroy calls the
 * printing cleanup before cancelling the scope.
 */
package com.dorlavex

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.dorlavex.connection.ConnectionTester
import com.dorlavex.discovery.BluetoothDiscovery
import com.dorlavex.printing.PrintingModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The registered name and getName both come from NAME, so JavaScript finds the module as
 * "DorlaVex".
 */
@ReactModule(name = DorlaVexModule.NAME)
class DorlaVexModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private val TAG = "DorlaVex"

  /**
   * Built eagerly when the module is constructed and kept for its whole life, so state inside
   * these helpers persists across bridge calls.
   */
  private val bluetoothDiscovery = BluetoothDiscovery(reactContext)
  private val connectionTester = ConnectionTester(reactContext)
  private val printingModule = PrintingModule(reactContext)

  // Coroutine scope for async operations
  private val moduleScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  override fun getName(): String {
    return NAME
  }

  // ==================== DISCOVERY ====================

  @ReactMethod
  fun scanBluetoothDevices(promise: Promise) {
    try {
      Log.d(TAG, "[Native:Android] scanBluetoothDevices START")
      // Called synchronously, so the promise settles only after scanDevices returns; its map is
      // resolved unchanged.
      val result = bluetoothDiscovery.scanDevices()
      // Only used for the log count; a result without a "devices" key logs 0 and is still
      // resolved.
      val devices = if (result.hasKey("devices")) result.getArray("devices") else null
      Log.d(TAG, "[Native:Android] scanBluetoothDevices SUCCESS: ${devices?.size() ?: 0} devices found")
      promise.resolve(result)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] scanBluetoothDevices ERROR: ${e.message}", e)
      promise.reject("SCAN_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopScanDevices(promise: Promise) {
    try {
      Log.d(TAG, "[Native:Android] stopScanDevices")
      bluetoothDiscovery.stopScan()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] stopScanDevices ERROR: ${e.message}", e)
      promise.reject("STOP_SCAN_ERROR", e.message, e)
    }
  }

  // ==================== CONNECTION ====================

  @ReactMethod
  fun testConnection(address: String, promise: Promise) {
    Log.d(TAG, "[Native:Android] testConnection START: addr=$address")

    // The scope's dispatcher is Main, so this block starts on the main thread; moving work
    // elsewhere is left to the called helper.
    moduleScope.launch {
      try {
        val result = connectionTester.testPrinter(address)
        val writableMap = connectionTester.testResultToWritableMap(result)

        withContext(Dispatchers.Main) {
          promise.resolve(writableMap)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] testConnection ERROR: ${e.message}", e)
        // Failures resolve instead of rejecting, so callers always check "success"; here "error"
        // is null when the exception has no message.
        withContext(Dispatchers.Main) {
          val errorMap = Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message)
          }
          promise.resolve(errorMap)
        }
      }
    }
  }

  // ==================== PRINTING ====================

  @ReactMethod
  fun printRaw(address: String, data: ReadableArray, options: ReadableMap?, promise: Promise) {
    Log.d(TAG, "[Native:Android] printRaw START: addr=$address, size=${data.size()}b")

    // Convert ReadableArray to ByteArray
    val byteArray = ByteArray(data.size())
    for (i in 0 until data.size()) {
      // toByte keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0; values are not
      // range-checked.
      byteArray[i] = data.getInt(i).toByte()
    }

    // These option reads run before the launch and outside its try. Any exception thrown here does
    // not turn into the error map below, so each key is read only when present.
    val keepAlive = if (options?.hasKey("keepAlive") == true) options.getBoolean("keepAlive") else false
    val timeoutMs = if (options?.hasKey("timeout") == true) {
      options.getInt("timeout").toLong()
    } else {
      // The timeout is taken as whole milliseconds and widened to Long; without the key it is
      // 10000 ms, 10 seconds.
      10000L
    }

    moduleScope.launch {
      try {
        val result = printingModule.printRaw(
          address = address,
          data = byteArray,
          keepAlive = keepAlive,
          timeoutMs = timeoutMs
        )

        // Logged whenever printRaw returns without throwing; whether the job worked is carried in
        // the returned result.
        Log.d(TAG, "[Native:Android] printRaw SUCCESS")
        withContext(Dispatchers.Main) {
          promise.resolve(result.toWritableMap())
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] printRaw ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
          val errorMap = Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Print failed")
          }
          promise.resolve(errorMap)
        }
      }
    }
  }

  @ReactMethod
  fun printImage(address: String, imagePath: String, options: ReadableMap?, promise: Promise) {
    Log.d(TAG, "[Native:Android] printImage START: addr=$address, path=$imagePath")

    // Option reads here run outside the try below, so a failure here does not resolve the error
    // map; each key is read only when present. Width defaults to 384 px.
    val widthPx = if (options?.hasKey("widthPx") == true) options.getInt("widthPx") else 384
    // Left null when absent and passed on as is, so the printing code chooses its own behaviour
    // for a missing paper width.
    val paperWidthMm = if (options?.hasKey("paperWidthMm") == true) {
      options.getInt("paperWidthMm")
    } else {
      null
    }
    val keepAlive = if (options?.hasKey("keepAlive") == true) options.getBoolean("keepAlive") else false
    val timeoutMs = if (options?.hasKey("timeout") == true) {
      options.getInt("timeout").toLong()
    } else {
      10000L
    }
    // Cutting is off unless the caller sets isCutPaper to true.
    val isCutPaper = if (options?.hasKey("isCutPaper") == true) options.getBoolean("isCutPaper") else false

    // The margin is read as a double, so fractional millimetres pass through; both margin and
    // alignment default to 0.
    val marginMm = if (options?.hasKey("marginMm") == true) options.getDouble("marginMm") else 0.0
    val alignNum = if (options?.hasKey("alignNum") == true) options.getInt("alignNum") else 0

    moduleScope.launch {
      try {
        val result = printingModule.printImage(
          address = address,
          imagePath = imagePath,
          widthPx = widthPx,
          paperWidthMm = paperWidthMm,
          keepAlive = keepAlive,
          timeoutMs = timeoutMs,
          isCutPaper = isCutPaper,
          marginMm = marginMm,
          align = alignNum
        )

        Log.d(TAG, "[Native:Android] printImage SUCCESS")
        withContext(Dispatchers.Main) {
          promise.resolve(result.toWritableMap())
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] printImage ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
          val errorMap = Arguments.createMap().apply {
            putBoolean("success", false)
            // Unlike testConnection, a missing exception message falls back to a fixed text, so
            // "error" is never null here.
            putString("error", e.message ?: "Print image failed")
          }
          promise.resolve(errorMap)
        }
      }
    }
  }

  @ReactMethod
  fun disconnect(address: String?, promise: Promise) {
    try {
      Log.d(TAG, "[Native:Android] disconnect: ${address ?: "all"}")
      // ifEmpty turns an empty string into null, so an empty address and a null address reach
      // disconnect as the same null argument.
      printingModule.disconnect(address?.ifEmpty { null })
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] disconnect ERROR: ${e.message}", e)
      promise.reject("DISCONNECT_ERROR", e.message, e)
    }
  }

  // ==================== CLEANUP ====================

  override fun onCatalystInstanceDestroy() {
    // Printing cleanup runs before the scope is cancelled, after the base class has done its own
    // teardown.
    super.onCatalystInstanceDestroy()
    Log.d(TAG, "[Native:Android] onCatalystInstanceDestroy: Cleaning up")
    printingModule.cleanup()
    moduleScope.cancel()
  }

  companion object {
    const val NAME = "DorlaVex"
  }
}
