/*
 * Reports the Bluetooth adapter's power state to JavaScript and asks the user to switch Bluetooth
 * on. getState resolves a promise once with a state string. startListening registers a receiver
 * that emits the same strings on every state-change broadcast, until stopListening or onDestroy
 * removes it. requestToEnable stores the caller's promise in a field, adds an activity-result
 * listener and then launches the system enable dialog. The listener settles and clears that
 * promise when a result with its request code arrives.
 */
package com.dorlavex.discovery

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class BluetoothStateManager(private val reactContext: ReactApplicationContext) {

    /**
     * Resolved on first use. Null means there is no adapter, which getState reports as Unsupported
     * and requestToEnable rejects with ERROR_NO_ADAPTER.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    private var bluetoothStateReceiver: BroadcastReceiver? = null
    /**
     * Holds the enable request still waiting for its dialog, read by the activity listener when
     * the result returns.
     */
    private var enablePromise: Promise? = null

    companion object {
        const val EVENT_STATE_CHANGED = "BluetoothStateChanged"
        /**
         * Request code matched in onActivityResult to pick the enable dialog's result out of other
         * activity results.
         */
        private const val REQUEST_ENABLE_BT = 795
    }

    fun getState(promise: Promise) {
        try {
            val adapter = bluetoothAdapter ?: run {
                promise.resolve("Unsupported")
                return
            }

            val state = getBluetoothStateString(adapter.state)
            promise.resolve(state)
        } catch (e: Exception) {
            // Any exception while reading the adapter rejects with ERROR_GET_STATE instead of
            // leaving the promise unsettled.
            promise.reject("ERROR_GET_STATE", "Failed to get bluetooth state", e)
        }
    }

    fun startListening() {
        startListenForBluetoothStateChange()
    }

    fun stopListening() {
        stopListenForBluetoothStateChange()
    }

    fun requestToEnable(promise: Promise) {
        try {
            val adapter = bluetoothAdapter ?: run {
                promise.reject("ERROR_NO_ADAPTER", "Bluetooth adapter not available")
                return
            }

            // Already-enabled resolves at once with a message string, while an OK from the dialog
            // resolves with null, so callers see different values for the two successes.
            if (adapter.isEnabled) {
                promise.resolve("Bluetooth is already enabled")
                return
            }

            val currentActivity = reactContext.currentActivity
            if (currentActivity == null) {
                promise.reject("ERROR_NO_ACTIVITY", "No current activity")
                return
            }

            // Settled and cleared by the listener below when the enable dialog returns. A request
            // still waiting is settled first, as it would otherwise never be.
            enablePromise?.reject("ERROR_ENABLE", "Replaced by a newer request")
            enablePromise = promise

            // Removes itself when it sees its own request code, so each call's listener lasts
            // until its dialog returns. Results with other codes leave it registered.
            val listener = object : BaseActivityEventListener() {
                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    if (requestCode == REQUEST_ENABLE_BT) {
                        reactContext.removeActivityEventListener(this)

                        when (resultCode) {
                            Activity.RESULT_OK -> {
                                enablePromise?.resolve(null)
                            }
                            Activity.RESULT_CANCELED -> {
                                enablePromise?.reject("ERROR_CANCELLED", "The user canceled the action.")
                            }
                            else -> {
                                enablePromise?.reject("ERROR_UNKNOWN", "Unknown error")
                            }
                        }
                        enablePromise = null
                    }
                }
            }

            reactContext.addActivityEventListener(listener)

            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The listener was added just before, so it is in place when the dialog's result is
            // delivered.
            currentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)


        } catch (e: Exception) {
            // Any exception along the way, including from starting the dialog, rejects the
            // caller's promise with ERROR_ENABLE.
            promise.reject("ERROR_ENABLE", "Failed to enable bluetooth", e)
        }
    }

    private fun getBluetoothStateString(state: Int): String {
        // Both transitional states map to Resetting. Any other value becomes Unknown, including
        // the ERROR default used when a broadcast lacks the state extra.
        return when (state) {
            BluetoothAdapter.STATE_OFF -> "PoweredOff"
            BluetoothAdapter.STATE_ON -> "PoweredOn"
            BluetoothAdapter.STATE_TURNING_ON,
            BluetoothAdapter.STATE_TURNING_OFF -> "Resetting"
            else -> "Unknown"
        }
    }

    private fun startListenForBluetoothStateChange() {
        // A second start while a receiver is registered does nothing, so the module's
        // first-listener start cannot register twice.
        if (bluetoothStateReceiver != null) {
            return
        }

        bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    val stateString = getBluetoothStateString(state)

                    reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(EVENT_STATE_CHANGED, stateString)
                }
            }
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        reactContext.registerReceiver(bluetoothStateReceiver, filter)
    }

    private fun stopListenForBluetoothStateChange() {
        bluetoothStateReceiver?.let {
            try {
                reactContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Receiver not registered
            }
            // The field is cleared even if unregistering failed, so a later start registers anew.
            bluetoothStateReceiver = null
        }
    }

    /**
     * Called on bridge teardown. It only removes the state receiver.
     */
    fun onDestroy() {
        stopListenForBluetoothStateChange()
    }
}
