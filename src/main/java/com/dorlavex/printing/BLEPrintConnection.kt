/*
 * Connects to a Bluetooth LE printer by address and streams bytes to it as small characteristic
 * writes. connectWithRetry closes any earlier GATT, opens a new one and suspends until the
 * callback object has discovered services and picked a writable characteristic, or the link drops.
 * The callback sets the shared fields bluetoothGatt, writeCharacteristic and isConnected. send
 * needs a successful connect first: it writes one 20-byte chunk at a time, and each chunk waits on
 * pendingWrite until a write report, a disconnect or close resolves it. close resets that shared
 * state and fails any write still waiting.
 */
package com.dorlavex.printing

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Lint's missing-permission check is silenced for the whole class; only connectWithRetry turns a
 * SecurityException into PrintError.bluetoothPermission.
 */
@SuppressLint("MissingPermission")
class BLEPrintConnection(
    private val context: Context,
    private val deviceAddress: String
) : PrintConnection {

    /**
     * Services listed in PRINTER_SERVICE_UUIDS are searched first for a write characteristic, but
     * every other discovered service is still searched after them.
     */
    companion object {
        private const val TAG = "BLEPrintConnection"
        // Printer GATT service UUIDs
        private val PRINTER_SERVICE_UUIDS = listOf(
            UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            UUID.fromString("000018F0-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2")
        )
    }

    /**
     * Both fields are set from GATT callbacks or connect and read by send; they are null before a
     * connect and after close.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Written on the Bluetooth callback thread and read from IO coroutines, so changes must be
     * visible across threads.
     */
    @Volatile
    private var isConnected = false

    private val connectionLock = Any()

    // The write in flight; the GATT takes the next one only after it reports this one. Whichever
    // thread takes it out resumes it, once.
    private val pendingWrite = AtomicReference<CancellableContinuation<Boolean>?>(null)

    /**
     * getAndSet(null) lets only one caller take the continuation, so a write report racing a
     * disconnect or close resumes it once. The isActive check skips a coroutine that was already
     * cancelled, and an empty slot makes this a no-op.
     */
    private fun finishWrite(success: Boolean) {
        pendingWrite.getAndSet(null)?.let { if (it.isActive) it.resume(success) {} }
    }

    /**
     * True only between finding a write characteristic and a disconnect or close.
     */
    override fun isAlive(): Boolean = isConnected && bluetoothGatt != null

    /**
     * maxRetries counts all attempts, so 0 returns false without trying. Only attempts that throw
     * wait delayMs; one that resolves false goes straight to the next. With 3 and 500, two
     * throwing attempts cost 1000 ms before the third.
     */
    override suspend fun connectWithRetry(maxRetries: Int, delayMs: Long): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - START: $deviceAddress with $maxRetries retries")

        repeat(maxRetries) { attempt ->
            try {
                // Drops the GATT left by an earlier attempt so its callbacks and link do not
                // outlive it.
                close() // Close any existing connection

                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                    ?: throw PrintError(PrintErrorCode.BLUETOOTH_NOT_SUPPORTED, "Bluetooth LE not supported on this device")

                val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
                if (!bluetoothAdapter.isEnabled) {
                    throw PrintError.bluetoothDisabled()
                }

                val device: BluetoothDevice? = bluetoothAdapter.getRemoteDevice(deviceAddress)
                if (device == null) {
                    throw PrintError.deviceNotFound("ble:$deviceAddress")
                }

                // Each resume is guarded by isActive, so only the first outcome counts and later
                // callbacks for this GATT change nothing here.
                val connected = suspendCancellableCoroutine<Boolean> { cont ->
                    bluetoothGatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
                        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                            when (newState) {
                                // Being connected is not yet success; the wait lasts until service
                                // discovery picks a characteristic.
                                BluetoothProfile.STATE_CONNECTED -> {
                                    Log.d(TAG, "[Native:Android] BLEPrintConnection.onConnectionStateChange - PROCESS: Connected, discovering services")
                                    gatt?.discoverServices()
                                }
                                // A drop at any time fails both the connect wait and any write in
                                // flight.
                                BluetoothProfile.STATE_DISCONNECTED -> {
                                    Log.d(TAG, "[Native:Android] BLEPrintConnection.onConnectionStateChange - PROCESS: Disconnected")
                                    isConnected = false
                                    finishWrite(false)
                                    if (cont.isActive) cont.resume(false) {}
                                }
                            }
                        }

                        // The older overload is used because send puts the data into
                        // characteristic.value before writing.
                        @Deprecated("Deprecated in Java")
                        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                            finishWrite(status == BluetoothGatt.GATT_SUCCESS)
                        }

                        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // Find the write characteristic
                                for (service in (gatt?.services ?: emptyList()).sortedBy { it.uuid !in PRINTER_SERVICE_UUIDS }) {
                                    for (characteristic in service.characteristics ?: emptyList()) {
                                        // The first characteristic with either write property
                                        // wins, in a printer service before any other.
                                        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                                            // The return below leaves only this callback, after
                                            // the first match.
                                            writeCharacteristic = characteristic
                                            isConnected = true
                                            Log.d(TAG, "[Native:Android] BLEPrintConnection.onServicesDiscovered - SUCCESS: Found write characteristic: ${characteristic.uuid}")
                                            if (cont.isActive) cont.resume(true) {}
                                            return
                                        }
                                    }
                                }
                                Log.e(TAG, "[Native:Android] BLEPrintConnection.onServicesDiscovered - ERROR: No write characteristic found")
                                if (cont.isActive) cont.resume(false) {}
                            } else {
                                Log.e(TAG, "[Native:Android] BLEPrintConnection.onServicesDiscovered - ERROR: Service discovery failed: $status")
                                if (cont.isActive) cont.resume(false) {}
                            }
                        }
                    })
                }

                // A false result falls through to the next attempt.
                if (connected) {
                    Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                    return@withContext true
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "[Native:Android] BLEPrintConnection.connect - ERROR: Security exception: ${e.message}")
                // A permission failure ends all retries at once.
                throw PrintError.bluetoothPermission()
            } catch (e: Exception) {
                Log.w(TAG, "[Native:Android] BLEPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                if (attempt < maxRetries - 1) {
                    delay(delayMs)
                }
            }
        }

        Log.e(TAG, "[Native:Android] BLEPrintConnection.connect - ERROR: Failed after $maxRetries attempts")
        false
    }

    override suspend fun send(data: ByteArray): Unit = withContext(Dispatchers.IO) {
        if (!isAlive()) {
            throw IOException("Not connected to BLE printer")
        }

        val gatt = bluetoothGatt ?: throw IOException("GATT not available")
        val characteristic = writeCharacteristic ?: throw IOException("Write characteristic not available")

        // BLE has MTU limitations, send in chunks
        val mtu = 20 // Default BLE MTU minus overhead
        // Example: 45 bytes go as chunks of 20, 20 and 5, with a 50 ms pause after each of the
        // first two.
        var offset = 0

        while (offset < data.size) {
            val chunkSize = minOf(mtu, data.size - offset)
            val chunk = data.sliceArray(offset until offset + chunkSize)

            // The chunk has to be on the characteristic before the write call, because that call
            // sends the stored value.
            characteristic.value = chunk
            // Resumes when the GATT reports the write, or at once when it refuses it.
            val success = suspendCancellableCoroutine<Boolean> { cont ->
                pendingWrite.set(cont)
                // The continuation is stored before the call so a fast report finds it. A false
                // return means no report will come, so the chunk fails at once.
                if (!gatt.writeCharacteristic(characteristic)) finishWrite(false)
            }

            if (!success) {
                // address gives the device address with its "ble:" prefix.
                throw PrintError.sendFailed(address, "Failed to write BLE characteristic")
            }

            offset += chunkSize

            // Small delay between chunks for BLE
            if (offset < data.size) {
                delay(50)
            }
        }

        Log.d(TAG, "[Native:Android] BLEPrintConnection.send - SUCCESS: Sent ${data.size} bytes to $deviceAddress")
    }

    override fun close() {
        // The finally block runs even when closing throws, so state is always reset and a waiting
        // send resumes with false and throws sendFailed.
        try {
            bluetoothGatt?.close()
            Log.d(TAG, "[Native:Android] BLEPrintConnection.close - SUCCESS: Closed connection to $deviceAddress")
        } catch (e: Exception) {
            Log.w(TAG, "[Native:Android] BLEPrintConnection.close - WARN: Error closing: ${e.message}")
        } finally {
            bluetoothGatt = null
            writeCharacteristic = null
            isConnected = false
            finishWrite(false)
        }
    }

    /**
     * The "ble:" prefix is the same form used in the device-not-found error.
     */
    override val address: String get() = "ble:$deviceAddress"

    override fun getOptimalCloseDelay(): Long = 50L

    /**
     * Example: 50 bytes give 0 ms, 500 give 50 ms, 1000 or more give 100 ms.
     */
    override fun getOptimalDrainDelay(dataSize: Int): Long = when {
        dataSize < 100 -> 0L
        dataSize < 1000 -> 50L
        else -> 100L
    }
}
