package com.dorlavex.printing

import android.content.Context

/**
 * Factory to create PrintConnection instances based on address format.
 */
object PrintConnectionFactory {

    /**
     * Create a PrintConnection based on the address string.
     *
     * Address formats:
     * - "bt:AA:BB:CC:DD:EE:FF" -> BluetoothPrintConnection (SPP)
     * - "ble:AA:BB:CC:DD:EE:FF" -> BLEPrintConnection (BLE GATT)
     * - "lan:192.168.1.100:9100" -> LANPrintConnection (TCP)
     */
    @Throws(PrintError::class)
    fun create(address: String, context: Context? = null): PrintConnection {
        // A limit of 2 keeps later colons in the identifier, so "bt:AA:BB:CC:DD:EE:FF" gives type
        // "bt" and the full MAC. An address with no colon is rejected.
        val parts = address.split(":", limit = 2)
        if (parts.size != 2) {
            throw PrintError.invalidAddress(address)
        }

        val (type, identifier) = parts

        return when (type) {
            "bt" -> BluetoothPrintConnection(identifier)

            "ble" -> {
                if (context == null) {
                    throw PrintError(
                        errorCode = PrintErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        message = "Context required for BLE connection",
                        step = ErrorStep.CONNECT
                    )
                }
                BLEPrintConnection(context, identifier)
            }

            "lan" -> {
                val ipPort = identifier.split(":")
                val host = ipPort[0]
                // A missing or non-numeric port falls back to 9100, and segments after the port
                // are ignored.
                val port = ipPort.getOrNull(1)?.toIntOrNull() ?: 9100
                LANPrintConnection(host, port)
            }

            else -> throw PrintError.invalidAddress(address)
        }
    }
}
