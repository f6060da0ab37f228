/*
 * Gives each kind of failure a fixed string code whose leading digit groups it by category, and
 * lets a code string be turned back into its constant. PrintError sends the code string, not the
 * enum name, across the bridge, so changing a string here changes what the script side receives.
 */
package com.dorlavex.printing

/**
 * Error codes for detailed error reporting
 *
 * Categories:
 * - E1XXX: Connection errors
 * - E2XXX: Bluetooth errors
 * - E3XXX: Network errors
 * - E4XXX: Print/Send errors
 * - E5XXX: Validation errors
 * - E9XXX: Generic/Unknown errors
 */
enum class PrintErrorCode(val code: String) {
  // Connection errors (E1XXX)
  DEVICE_NOT_FOUND("E1001"),
  CONNECTION_TIMEOUT("E1002"),
  CONNECTION_REFUSED("E1003"),
  CONNECTION_FAILED("E1004"),

  // Bluetooth errors (E2XXX)
  BLUETOOTH_DISABLED("E2001"),
  BLUETOOTH_NOT_PAIRED("E2002"),
  BLUETOOTH_PERMISSION("E2003"),
  BLUETOOTH_NOT_SUPPORTED("E2004"),

  // Network errors (E3XXX)
  NETWORK_UNREACHABLE("E3001"),
  INVALID_IP_ADDRESS("E3002"),
  PORT_UNAVAILABLE("E3003"),
  INVALID_HOST("E3004"),

  // Print/Send errors (E4XXX)
  SEND_FAILED("E4001"),
  PRINTER_OFFLINE("E4002"),
  PAPER_OUT("E4003"),
  COVER_OPEN("E4004"),
  PRINT_HEAD_ERROR("E4005"),

  // Validation errors (E5XXX)
  INVALID_ADDRESS("E5001"),
  INVALID_DATA("E5002"),
  ENCODING_ERROR("E5003"),
  IMAGE_DECODE_ERROR("E5004"),

  // Generic/Unknown errors (E9XXX)
  NO_PRINTERS("E9001"),
  NO_DOCUMENTS("E9002"),
  NATIVE_MODULE_ERROR("E9003"),
  /**
   * E9999 is the catch-all that PrintError.unknown and the fallback branch of fromException
   * produce.
   */
  UNKNOWN_ERROR("E9999");

  companion object {
    /**
     * Get error code from string
     */
    fun fromCode(code: String): PrintErrorCode? {
      // Scans every constant in order and compares exactly, so matching is case-sensitive; an
      // unmatched string such as "E1234" yields null rather than throwing.
      return values().find { it.code == code }
    }
  }
}
