/*
 * Runs a classic Bluetooth discovery and streams its results to JavaScript as device events.
 * scanDevices cancels any running discovery, resets both lists, sends the bonded devices at once
 * in one event, then registers a broadcast receiver and starts discovery. The receiver turns each
 * found unbonded device into a JSON object and emits it once per address. On the finish broadcast
 * it sends both lists together and unregisters itself, while stopScan cancels and unregisters
 * early. The lists and the receiver are instance state shared between the scan call and these
 * callbacks, so the done event carries the lists of the latest scan.
 */
package com.dorlavex.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject

class BluetoothDiscovery(private val reactContext: ReactApplicationContext) {

    /**
     * Resolved on first use. It is null when the system Bluetooth service or its adapter is
     * absent, which scanDevices reports as unsupported.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    /**
     * Non-null only while a discovery receiver is registered, and registerDiscoveryReceiver checks
     * it to avoid registering twice.
     */
    private var discoverReceiver: BroadcastReceiver? = null
    /**
     * Both lists are replaced with new arrays on every scan, so results never carry over from an
     * earlier scan.
     */
    private var pairedDevices = JSONArray()
    private var foundDevices = JSONArray()
    private var isScanning = false

    companion object {
        const val EVENT_DEVICE_FOUND = "EVENT_DEVICE_FOUND"
        const val EVENT_DEVICE_DISCOVER_DONE = "EVENT_DEVICE_DISCOVER_DONE"
        const val EVENT_DEVICE_ALREADY_PAIRED = "EVENT_DEVICE_ALREADY_PAIRED"
        const val EVENT_BLUETOOTH_NOT_SUPPORT = "EVENT_BLUETOOTH_NOT_SUPPORT"
    }

    /**
     * The returned map only tells whether discovery started, through its success flag, with an
     * error string when it did not. Device results arrive later, only as events.
     */
    fun scanDevices(): WritableMap {
        val resultMap = Arguments.createMap()

        val adapter = bluetoothAdapter
        if (adapter == null) {
            resultMap.putBoolean("success", false)
            resultMap.putString("error", "Bluetooth not supported")
            emitRNEvent(EVENT_BLUETOOTH_NOT_SUPPORT, null)
            return resultMap
        }

        // Stops any discovery already running so a new one can start. Its late finish broadcast is
        // filtered in handleDiscoveryFinished.
        cancelDiscovery()

        pairedDevices = JSONArray()
        foundDevices = JSONArray()

        try {
            // Fall back to an empty set when bonded devices cannot be read
            val bondedDevices = try {
                adapter.bondedDevices
            } catch (e: SecurityException) {
                Log.e("BluetoothDiscovery", "Cannot get bonded devices: Missing BLUETOOTH_CONNECT permission")
                emptySet()
            }

            // Collect paired devices
            for (device in bondedDevices) {
                try {
                    // Handle SecurityException when accessing device.name
                    val deviceName = try {
                        device.name ?: ""
                    } catch (e: SecurityException) {
                        ""
                    }

                    val deviceObject = JSONObject().apply {
                        put("name", deviceName.ifEmpty { "Unknown Device" })
                        put("address", device.address)
                        // Classic maps to bt, LE to ble, dual to dual and any other type to
                        // unknown, and every device is marked isSupported true.
                        put("deviceType", when (device.type) {
                            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "bt"
                            BluetoothDevice.DEVICE_TYPE_LE -> "ble"
                            BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                            else -> "unknown"
                        })
                        put("isSupported", true)
                    }
                    pairedDevices.put(deviceObject)
                } catch (e: Exception) {
                    // Skip malformed device entries
                }
            }

            // Paired devices go out as one JSON string under devices before discovery begins, even
            // when the list is empty because bonded devices could not be read.
            val pairedParams = Arguments.createMap()
            pairedParams.putString("devices", pairedDevices.toString())
            emitRNEvent(EVENT_DEVICE_ALREADY_PAIRED, pairedParams)

            // The receiver is registered before startDiscovery, so no found or finished broadcast
            // from this scan can arrive unheard.
            registerDiscoveryReceiver()

            val started = try {
                val result = adapter.startDiscovery()
                if (!result) {
                    Log.e("BluetoothDiscovery", "startDiscovery returned false - ensure location is enabled and permissions granted")
                }
                result
            } catch (e: SecurityException) {
                Log.e("BluetoothDiscovery", "SecurityException: Missing BLUETOOTH_SCAN permission on Android 12+")
                false
            } catch (e: Exception) {
                Log.e("BluetoothDiscovery", "Failed to start discovery: ${e.message}")
                false
            }
            
            // On failure the receiver registered above is removed again, so a failed scan leaves
            // no receiver behind and a later scan can register a fresh one.
            if (!started) {
                resultMap.putBoolean("success", false)
                resultMap.putString("error", "Failed to start discovery")
                cancelDiscovery()
                unregisterDiscoveryReceiver()
                return resultMap
            }
            
            isScanning = true
            resultMap.putBoolean("success", true)
            Log.d("BluetoothDiscovery", "Discovery started successfully")

        } catch (e: SecurityException) {
            // Any SecurityException not caught by the inner handlers becomes a failure map
            // carrying its message, rather than propagating to the JavaScript caller.
            resultMap.putBoolean("success", false)
            resultMap.putString("error", "Security exception: ${e.message}")
        }

        return resultMap
    }

    /**
     * Returns early while a receiver is already held, so repeated scans keep a single
     * registration.
     */
    private fun registerDiscoveryReceiver() {
        if (discoverReceiver != null) {
            return
        }

        // Routes the two actions added to the filter below to their handlers and ignores anything
        // else.
        discoverReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> handleDeviceFound(intent)
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> handleDiscoveryFinished()
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        reactContext.registerReceiver(discoverReceiver, filter)
    }

    /**
     * The field is cleared even when unregistering throws, so registerDiscoveryReceiver can
     * install a new receiver afterwards.
     */
    private fun unregisterDiscoveryReceiver() {
        discoverReceiver?.let {
            try {
                reactContext.unregisterReceiver(it)
            } catch (e: Exception) {
                // Receiver might not be registered
            }
            discoverReceiver = null
        }
    }

    private fun handleDeviceFound(intent: Intent) {
        Log.d("BluetoothDiscovery", "Device found event received")
        // The typed getParcelableExtra exists from API 33 (TIRAMISU). Older versions use the
        // deprecated untyped overload.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

        device?.let { bluetoothDevice ->
            // Skip bonded devices; without the connect permission the bond state cannot be read.
            val bondState = try {
                bluetoothDevice.bondState
            } catch (e: SecurityException) {
                BluetoothDevice.BOND_NONE
            }
            if (bondState == BluetoothDevice.BOND_BONDED) {
                Log.d("BluetoothDiscovery", "Skipping bonded device: ${bluetoothDevice.address}")
                return
            }

            try {
                // Safely get device name with SecurityException handling
                val deviceName = try {
                    bluetoothDevice.name ?: ""
                } catch (e: SecurityException) {
                    Log.e("BluetoothDiscovery", "Cannot get device name: ${e.message}")
                    ""
                }

                Log.d("BluetoothDiscovery", "[Native:Android] BluetoothDiscovery.onReceive - PROCESS: Found device: $deviceName (${bluetoothDevice.address})")

                val deviceObject = JSONObject().apply {
                    put("name", deviceName.ifEmpty { "Unknown Device" })
                    put("address", bluetoothDevice.address)
                    put("deviceType", when (bluetoothDevice.type) {
                        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "bt"
                        BluetoothDevice.DEVICE_TYPE_LE -> "ble"
                        BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                        else -> "unknown"
                    })
                    put("isSupported", true)
                }

                // Deduplicates by address. For example, two ACTION_FOUND broadcasts for the same
                // address during one scan store the device once and emit one EVENT_DEVICE_FOUND.
                if (!isDeviceInArray(deviceObject, foundDevices)) {
                    foundDevices.put(deviceObject)
                    
                    // Each found event carries a single device serialized as a JSON string under
                    // device.
                    val params = Arguments.createMap()
                    params.putString("device", deviceObject.toString())
                    emitRNEvent(EVENT_DEVICE_FOUND, params)
                    Log.d("BluetoothDiscovery", "Emitted EVENT_DEVICE_FOUND for ${bluetoothDevice.address}")
                }
            } catch (e: Exception) {
                // Ignore devices that cannot be processed
            }
        }
    }

    private fun handleDiscoveryFinished() {
        // A discovery that a new scan cancelled reports its finish late, while the new one runs.
        val discovering = try {
            bluetoothAdapter?.isDiscovering == true
        } catch (e: SecurityException) {
            false
        }
        // Returns without emitting or unregistering, so the receiver stays in place for the finish
        // of the discovery that is still running.
        if (discovering) return
        Log.d("BluetoothDiscovery", "Discovery finished. Paired: ${pairedDevices.length()}, Found: ${foundDevices.length()}")

        try {
            val resultMap = Arguments.createMap()
            // Both lists are sent as JSON strings under paired and found.
            resultMap.putString("paired", pairedDevices.toString())
            resultMap.putString("found", foundDevices.toString())

            emitRNEvent(EVENT_DEVICE_DISCOVER_DONE, resultMap)
        } catch (e: Exception) {
            // Error handling discovery finish
        } finally {
            // A finish that gets past the discovering check reaches this finally block even if
            // building or emitting the result throws, so the receiver is removed either way.
            isScanning = false
            unregisterDiscoveryReceiver()
        }
    }

    /**
     * Linear search on the address field, so each found device costs time proportional to the
     * number already stored.
     */
    private fun isDeviceInArray(device: JSONObject, array: JSONArray): Boolean {
        val address = device.optString("address")
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i)
            if (item?.optString("address") == address) {
                return true
            }
        }
        return false
    }

    /**
     * Public early stop. It cancels discovery and drops the receiver without emitting the done
     * event itself.
     */
    fun stopScan() {
        Log.d("BluetoothDiscovery", "Stopping scan")
        cancelDiscovery()
        unregisterDiscoveryReceiver()
        isScanning = false
    }

    /**
     * Ignores a missing adapter and a SecurityException, so callers can run it unconditionally.
     */
    private fun cancelDiscovery() {
        try {
            bluetoothAdapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            // Ignore
        }
    }

    /**
     * Sends through the JavaScript device event emitter. params may be null, as for the
     * not-supported event.
     */
    private fun emitRNEvent(event: String, params: WritableMap?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
    }
}
