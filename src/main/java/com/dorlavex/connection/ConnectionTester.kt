/*
 * Checks whether a printer behind an address string can be reached, without sending any print
 * data. testPrinter splits a "type:value" address and hands the value to the Bluetooth Classic,
 * LAN or BLE check, each of which runs on the IO dispatcher and reports a TestResult instead of
 * throwing. The Bluetooth Classic check opens and closes an RFCOMM socket, the LAN check opens and
 * closes a TCP socket, and the BLE check only validates the address and the adapter state.
 * testResultToWritableMap then turns the result into a map for the React Native side.
 */
package com.dorlavex.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.dorlavex.printing.ErrorStep
import com.dorlavex.printing.PrintError
import com.dorlavex.printing.PrintErrorCode
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Tests printer connections without printing
 * Useful for checking connectivity before actual print operations
 */
class ConnectionTester(private val context: Context) {

    companion object {
        private const val TAG = "ConnectionTester"
        private const val DEFAULT_TIMEOUT_MS = 5000L // 5 seconds

        // Serial Port Profile UUID used for Bluetooth Classic printers
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Every path in the checks below ends in one of these two cases.
     */
    sealed class TestResult {
        /**
         * deviceName is nullable; testResultToWritableMap leaves the key out when it is null.
         */
        data class Success(
            val deviceName: String? = null,
            val deviceType: String,
        ) : TestResult()

        data class Failed(val error: PrintError) : TestResult()
    }

    /**
     * Test printer connection
     * Attempts to connect and immediately disconnect
     */
    suspend fun testPrinter(
        address: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    ): TestResult = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "[Native:Android] ConnectionTester.testPrinter - START: $address")

            // Parse address to determine type
            val parts = address.split(":", limit = 2)
            // The split keeps everything after the first colon, so "bt:AA:BB:CC:DD:EE:FF" gives
            // ["bt", "AA:BB:CC:DD:EE:FF"]; an address with no colon gives one part and fails here.
            if (parts.size != 2) {
                return@withContext TestResult.Failed(PrintError.invalidAddress(address))
            }

            val type = parts[0]
            val value = parts[1]

            // The type match is case-sensitive, so "BT:..." falls to the invalid-address branch.
            return@withContext when (type) {
                "bt" -> testBluetooth(value, timeoutMs)
                "lan" -> testLAN(value, timeoutMs)
                "ble" -> testBLE(value, timeoutMs)
                else -> TestResult.Failed(PrintError.invalidAddress(address))
            }
        } catch (e: Exception) {
            Log.e(TAG, "[Native:Android] ConnectionTester.testPrinter - ERROR: ${e.message}", e)
            return@withContext TestResult.Failed(
                PrintError.fromException(e, address, ErrorStep.TEST),
            )
        }
    }

    private suspend fun testBluetooth(
        macAddress: String,
        timeoutMs: Long,
    ): TestResult = withContext(Dispatchers.IO) {
        try {
            // Validate MAC address format
            if (!isValidMacAddress(macAddress)) {
                return@withContext TestResult.Failed(PrintError.invalidAddress("bt:$macAddress"))
            }

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: return@withContext TestResult.Failed(
                    PrintError(
                        PrintErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        "Bluetooth not supported on this device",
                        ErrorStep.TEST,
                    ),
                )

            if (!bluetoothAdapter.isEnabled) {
                return@withContext TestResult.Failed(PrintError.bluetoothDisabled())
            }

            // getRemoteDevice throws IllegalArgumentException for an address format it rejects,
            // even one the regex accepted; this reports it as the same invalid-address failure.
            val device = try {
                bluetoothAdapter.getRemoteDevice(macAddress)
            } catch (e: IllegalArgumentException) {
                return@withContext TestResult.Failed(PrintError.invalidAddress("bt:$macAddress"))
            }

            // The socket is declared outside withTimeout so that the catch below can still reach
            // it and close it.
            var socket: BluetoothSocket? = null
            try {
                withTimeout(timeoutMs) {
                    // Discovery is cancelled before connecting because an active scan slows RFCOMM
                    // connection setup.
                    bluetoothAdapter.cancelDiscovery()
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket?.connect()

                    if (socket?.isConnected == true) {
                        Log.d(TAG, "[Native:Android] ConnectionTester.testBluetooth - SUCCESS: ${device.name}")
                        // The socket is closed at once, because only reachability is being
                        // checked.
                        socket?.close()
                        return@withTimeout TestResult.Success(
                            deviceName = device.name ?: "Unknown Printer",
                            deviceType = "Bluetooth Classic",
                        )
                    } else {
                        // This goes to the catch just below, which closes the socket and rethrows,
                        // so it ends in the generic fromException failure.
                        throw Exception("Failed to establish connection")
                    }
                }
            } catch (e: Exception) {
                // Release the socket before reporting the failure
                socket?.close()
                // The rethrow lets the outer catches classify the error.
                // TimeoutCancellationException is itself an Exception, so it has to be caught
                // before the generic handler or timeouts would be reported through fromException.
                throw e
            }
        } catch (e: SecurityException) {
            // A SecurityException here comes from a Bluetooth call made without the needed runtime
            // permission.
            return@withContext TestResult.Failed(PrintError.bluetoothPermission())
        } catch (e: TimeoutCancellationException) {
            return@withContext TestResult.Failed(
                PrintError.connectionTimeout("bt:$macAddress", timeoutMs.toInt(), ErrorStep.TEST),
            )
        } catch (e: Exception) {
            return@withContext TestResult.Failed(
                PrintError.fromException(e, "bt:$macAddress", ErrorStep.TEST),
            )
        }
    }

    private suspend fun testLAN(
        hostPort: String,
        timeoutMs: Long,
    ): TestResult = withContext(Dispatchers.IO) {
        try {
            val parts = hostPort.split(":")
            val host = parts[0]
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 9100

            // Only dotted IPv4 passes, so hostnames are rejected before any connection attempt.
            if (!isValidIpAddress(host)) {
                return@withContext TestResult.Failed(PrintError.invalidIpAddress(host))
            }

            if (port !in 1..65535) {
                return@withContext TestResult.Failed(PrintError.invalidAddress("lan:$hostPort"))
            }

            withTimeout(timeoutMs) {
                // use closes the socket on every exit, including the success return.
                Socket().use { s ->
                    s.soTimeout = timeoutMs.toInt()
                    s.tcpNoDelay = true
                    s.reuseAddress = true
                    s.connect(InetSocketAddress(host, port), timeoutMs.toInt())

                    if (!s.isConnected) {
                        throw Exception("Failed to establish connection")
                    }

                    Log.d(TAG, "[Native:Android] ConnectionTester.testLAN - SUCCESS: $host:$port")

                    return@withTimeout TestResult.Success(
                        deviceName = "$host:$port",
                        deviceType = "Network Printer",
                    )
                }
            }
        } catch (e: UnknownHostException) {
            return@withContext TestResult.Failed(PrintError.invalidIpAddress(hostPort))
        } catch (e: SocketTimeoutException) {
            return@withContext TestResult.Failed(
                PrintError.connectionTimeout("lan:$hostPort", timeoutMs.toInt(), ErrorStep.TEST),
            )
        } catch (e: ConnectException) {
            // The exception message decides the case: one containing "refused" (for example
            // "Connection refused") means the host answered and rejected the port, and any other
            // message is reported as network unreachable.
            return@withContext if (e.message?.contains("refused", ignoreCase = true) == true) {
                TestResult.Failed(PrintError.connectionRefused("lan:$hostPort", ErrorStep.TEST))
            } else {
                TestResult.Failed(PrintError.networkUnreachable(hostPort))
            }
        } catch (e: TimeoutCancellationException) {
            return@withContext TestResult.Failed(
                PrintError.connectionTimeout("lan:$hostPort", timeoutMs.toInt(), ErrorStep.TEST),
            )
        } catch (e: Exception) {
            return@withContext TestResult.Failed(
                PrintError.fromException(e, "lan:$hostPort", ErrorStep.TEST),
            )
        }
    }

    private suspend fun testBLE(
        bleAddress: String,
        timeoutMs: Long,
    ): TestResult = withContext(Dispatchers.IO) {
        try {
            // A BLE address may be either a UUID or a MAC; either form is enough to pass.
            val isUuid = try {
                UUID.fromString(bleAddress)
                true
            } catch (e: IllegalArgumentException) {
                false
            }
            val isMac = isValidMacAddress(bleAddress)

            if (!isUuid && !isMac) {
                return@withContext TestResult.Failed(PrintError.invalidAddress("ble:$bleAddress"))
            }

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: return@withContext TestResult.Failed(
                    PrintError(
                        PrintErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        "Bluetooth not supported on this device",
                        ErrorStep.TEST,
                    ),
                )

            if (!bluetoothAdapter.isEnabled) {
                return@withContext TestResult.Failed(PrintError.bluetoothDisabled())
            }

            // No connection is attempted, so success here only means the address format is valid
            // and Bluetooth is on.
            Log.d(TAG, "[Native:Android] ConnectionTester.testBLE - PROCESS: BLE address valid, assuming available: $bleAddress")
            return@withContext TestResult.Success(
                deviceName = "BLE Printer",
                deviceType = "BLE",
            )
        } catch (e: Exception) {
            Log.e(TAG, "[Native:Android] ConnectionTester.testBLE - ERROR: ${e.message}", e)
            return@withContext TestResult.Failed(
                PrintError.fromException(e, "ble:$bleAddress", ErrorStep.TEST),
            )
        }
    }

    /**
     * Each separator is matched on its own, so mixed forms such as "AA:BB-CC:DD-EE:FF" are
     * accepted as well.
     */
    private fun isValidMacAddress(mac: String): Boolean {
        // MAC address format: XX:XX:XX:XX:XX:XX or XX-XX-XX-XX-XX-XX
        return mac.matches(Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"))
    }

    private fun isValidIpAddress(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        return parts.all { part ->
            part.toIntOrNull()?.let { it in 0..255 } ?: false
        }
    }

    /**
     * Convert TestResult to WritableMap for React Native
     */
    fun testResultToWritableMap(result: TestResult): WritableMap {
        // The map always has "success", plus either "deviceType" and an optional "deviceName", or
        // an "error" map built by PrintError.
        val map = Arguments.createMap()
        when (result) {
            is TestResult.Success -> {
                map.putBoolean("success", true)
                result.deviceName?.let { map.putString("deviceName", it) }
                map.putString("deviceType", result.deviceType)
            }
            is TestResult.Failed -> {
                map.putBoolean("success", false)
                map.putMap("error", result.error.toWritableMap())
            }
        }
        return map
    }
}
