/*
 * Turns a print failure into an exception that carries a PrintErrorCode, a step, a retry flag and
 * an optional hint, and turns that exception into a React Native map. Callers either build one
 * through the named factories in the companion, each of which fixes the code, step, retry flag and
 * wording, or pass any caught Throwable to fromException, which picks a factory from the exception
 * type and message text. toWritableMap is the only way the error reaches JavaScript, so its keys
 * are what the script side reads.
 */
package com.dorlavex.printing

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Detailed error information for print operations
 *
 * Contains error code, message, and optional details for debugging
 */
class PrintError(
  val errorCode: PrintErrorCode,
  override val message: String,
  val step: ErrorStep = ErrorStep.UNKNOWN,
  val retryable: Boolean = false,
  val suggestion: String? = null
) : Exception(message) {

  /**
   * Convert to WritableMap for React Native bridge
   */
  fun toWritableMap(): WritableMap {
    val map: WritableMap = Arguments.createMap()
    // The code key carries the string value, such as "E1002", and not the enum name.
    map.putString("code", errorCode.code)
    map.putString("message", message)
    // The step is sent as its lowercased enum name, so ErrorStep.CONNECT arrives as "connect".
    map.putString("step", step.name.lowercase())
    map.putBoolean("retryable", retryable)
    // A null suggestion leaves the key out of the map entirely rather than setting it to null, so
    // readers must treat the key as optional.
    suggestion?.let { map.putString("suggestion", it) }
    return map
  }

  /**
   * The factories set retryable by category. Timeouts, refusals, general connection failures,
   * unreachable networks, send failures and offline printers are retryable. A missing device,
   * Bluetooth state, bad addresses, bad data and unknown errors are not.
   */
  companion object {
    /**
     * Factory methods for common errors
     */

    // Connection errors
    fun deviceNotFound(address: String, step: ErrorStep = ErrorStep.CONNECT) = PrintError(
      errorCode = PrintErrorCode.DEVICE_NOT_FOUND,
      message = "Device not found: $address",
      step = step,
      retryable = false,
      suggestion = "Check if printer is turned on and in range"
    )

    /**
     * timeoutMs appears only in the message text; 10000 gives "Connection timeout after 10000ms: "
     * followed by the address.
     */
    fun connectionTimeout(address: String, timeoutMs: Int, step: ErrorStep = ErrorStep.CONNECT) = PrintError(
      errorCode = PrintErrorCode.CONNECTION_TIMEOUT,
      message = "Connection timeout after ${timeoutMs}ms: $address",
      step = step,
      retryable = true,
      suggestion = "Check if printer is ready and try again"
    )

    fun connectionRefused(address: String, step: ErrorStep = ErrorStep.CONNECT) = PrintError(
      errorCode = PrintErrorCode.CONNECTION_REFUSED,
      message = "Connection refused: $address",
      step = step,
      retryable = true,
      suggestion = "Ensure printer is ready to accept connections"
    )

    /**
     * A non-null reason is appended after " - ", so address A with reason "reset" reads
     * "Connection failed: A - reset". A null reason leaves just the address. No suggestion is set.
     */
    fun connectionFailed(address: String, reason: String? = null, step: ErrorStep = ErrorStep.CONNECT) = PrintError(
      errorCode = PrintErrorCode.CONNECTION_FAILED,
      message = "Connection failed: $address${reason?.let { " - $it" } ?: ""}",
      step = step,
      retryable = true
    )

    // Bluetooth errors
    fun bluetoothDisabled() = PrintError(
      errorCode = PrintErrorCode.BLUETOOTH_DISABLED,
      message = "Bluetooth is disabled on device",
      step = ErrorStep.CONNECT,
      retryable = false,
      suggestion = "Please enable Bluetooth in device settings"
    )

    fun bluetoothNotPaired(address: String) = PrintError(
      errorCode = PrintErrorCode.BLUETOOTH_NOT_PAIRED,
      message = "Device not paired: $address",
      step = ErrorStep.CONNECT,
      retryable = false,
      suggestion = "Pair the printer in Bluetooth settings first"
    )

    fun bluetoothPermission() = PrintError(
      errorCode = PrintErrorCode.BLUETOOTH_PERMISSION,
      message = "Missing Bluetooth permission",
      step = ErrorStep.CONNECT,
      retryable = false,
      suggestion = "Grant Bluetooth permission in app settings"
    )

    // Network errors
    fun networkUnreachable(host: String) = PrintError(
      errorCode = PrintErrorCode.NETWORK_UNREACHABLE,
      message = "Network unreachable: $host",
      step = ErrorStep.CONNECT,
      retryable = true,
      suggestion = "Check network connection and try again"
    )

    fun invalidIpAddress(ip: String) = PrintError(
      errorCode = PrintErrorCode.INVALID_IP_ADDRESS,
      message = "Invalid IP address: $ip",
      step = ErrorStep.CONNECT,
      retryable = false,
      suggestion = "Verify the IP address format (e.g., 192.168.1.100)"
    )

    // Print/Send errors
    fun sendFailed(address: String, reason: String? = null) = PrintError(
      errorCode = PrintErrorCode.SEND_FAILED,
      message = "Failed to send data to $address${reason?.let { ": $it" } ?: ""}",
      step = ErrorStep.SEND,
      retryable = true
    )

    fun printerOffline(address: String) = PrintError(
      errorCode = PrintErrorCode.PRINTER_OFFLINE,
      message = "Printer offline: $address",
      step = ErrorStep.SEND,
      retryable = true,
      suggestion = "Turn on the printer and ensure it is ready"
    )

    // Validation errors
    fun invalidAddress(address: String) = PrintError(
      errorCode = PrintErrorCode.INVALID_ADDRESS,
      message = "Invalid address format: $address. Use bt:MAC, lan:IP:PORT, or ble:UUID",
      step = ErrorStep.CONNECT,
      retryable = false
    )

    /**
     * Reported at the SEND step but with a code from the E5 validation range.
     */
    fun invalidData(reason: String) = PrintError(
      errorCode = PrintErrorCode.INVALID_DATA,
      message = "Invalid data: $reason",
      step = ErrorStep.SEND,
      retryable = false
    )

    // Generic error
    fun unknown(error: Throwable?) = PrintError(
      errorCode = PrintErrorCode.UNKNOWN_ERROR,
      message = error?.message ?: "Unknown error occurred",
      step = ErrorStep.UNKNOWN,
      retryable = false
    )

    /**
     * Create from exception
     */
    fun fromException(e: Throwable, address: String? = null, step: ErrorStep = ErrorStep.UNKNOWN): PrintError {
      // An exception with no message falls back to toString(), so the text checks below still have
      // at least the class name to test.
      val message = e.message ?: e.toString()

      // Branches are tried top to bottom and the first match wins. The Bluetooth text checks
      // therefore run before the socket type checks, and "not found" is tested before "timeout".
      // For example, a ConnectException whose message says "refused" maps to connectionRefused,
      // while one saying "Network unreachable" falls through to networkUnreachable.
      return when {
        // Bluetooth errors
        e is SecurityException && message.contains("BLUETOOTH", ignoreCase = true) -> bluetoothPermission()
        // Two different wordings map to the same bluetoothDisabled error.
        message.contains("Bluetooth is disabled", ignoreCase = true) -> bluetoothDisabled()
        message.contains("Bluetooth not enabled", ignoreCase = true) -> bluetoothDisabled()
        // A null address is reported as "unknown", here and in every branch below.
        message.contains("not paired", ignoreCase = true) -> bluetoothNotPaired(address ?: "unknown")

        // Network errors
        e is UnknownHostException -> invalidIpAddress(address ?: "unknown")
        // The real socket timeout is not known here, so the message always states 10000ms.
        e is SocketTimeoutException -> connectionTimeout(address ?: "unknown", 10000, step)
        e is ConnectException && message.contains("refused", ignoreCase = true) ->
          connectionRefused(address ?: "unknown", step)
        // Matched on message text for any exception type, and only after refusals have been
        // handled.
        message.contains("Network unreachable", ignoreCase = true) -> networkUnreachable(address ?: "unknown")

        // Connection errors
        message.contains("Device not found", ignoreCase = true) || message.contains("not found", ignoreCase = true) ->
          deviceNotFound(address ?: "unknown", step)
        // Reached only when no earlier branch matched. For example, an IOException saying "Socket
        // timeout" becomes connectionTimeout with the caller's step.
        message.contains("timeout", ignoreCase = true) -> connectionTimeout(address ?: "unknown", 10000, step)
        // Passes the original message as the reason, so that text appears after " - " in the
        // result.
        message.contains("Connection failed", ignoreCase = true) ->
          connectionFailed(address ?: "unknown", e.message, step)

        // Send errors
        message.contains("Failed to send", ignoreCase = true) -> sendFailed(address ?: "unknown", e.message)

        // Default
        else -> unknown(e)
      }
    }
  }
}
