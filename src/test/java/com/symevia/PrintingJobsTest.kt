/*
 * Drives DorlaVex's printing methods against World's fake LAN, Bluetooth and BLE printers. It
 * checks the bytes each printer received, how many of its connections stayed open, and the error
 * codes of failing calls. Two tests call ZywellImageProcessor directly to check its line layout
 * and cut tail.
 */
package com.symevia

import android.graphics.Color
import com.dorlavex.printing.PrintingModule
import com.dorlavex.printing.ZywellImageProcessor
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintingJobsTest {
  private val session = JsHost.Session()
  /**
   * Binds port 0 to take a free port and closes it at once; nothing listens there until a test
   * calls world.printer(lan).
   */
  private val lan = "lan:127.0.0.1:" + ServerSocket(0).use { it.localPort }
  private val ok = "resolved {\"success\":true}"
  private val keeping = options("{\"keepAlive\":true}")
  private val closing = options("{\"keepAlive\":false}")
  private val imageOptions =
    options("{\"widthPx\":384,\"paperWidthMm\":58,\"keepAlive\":false,\"isCutPaper\":true,\"marginMm\":0,\"alignNum\":1}")

  private fun call(method: String, vararg args: Any?) = session.call("DorlaVex", method, args.toList())

  /**
   * Turns JSON into the bridge's map or array types, with numbers as doubles, the way the app
   * receives options from JavaScript.
   */
  private fun options(json: String) = JsHost.bridge(org.json.JSONObject(json), Any::class.java)

  private fun bytes(vararg values: Int) = JsHost.bridge(org.json.JSONArray(values.toList()), Any::class.java)

  /** A PNG, 64 x 16: black on the left half, white on the right. */
  private fun image() = World.halfBlackPng(64, 16)

  /**
   * Each address gets a keepAlive print and then a closing one. The printer must hold both, 5 plus
   * 4 bytes in order, and must have no connection left open.
   */
  private fun printsToEachKind(vararg addresses: String) {
    session.world.radio("on")
    for (address in addresses) {
      val printer = session.world.printer(address)
      assertTrue(call("testConnection", address).contains("\"success\":true"))
      assertEquals("DorlaVex.printRaw $ok", call("printRaw", address, bytes(27, 64, 72, 105, 10), keeping))
      assertEquals("DorlaVex.printRaw $ok", call("printRaw", address, bytes(66, 121, 101, 10), closing))
      assertEquals(address, "9 bytes: 1b4048690a4279650a", World.hex(session.world.received(address)))
      assertEquals(0, printer.connections.count { it() })
    }
  }

  @Test
  fun testsAndPrintsRawToLanBluetoothAndBle() = printsToEachKind(lan, "bt:AA:BB:CC:DD:EE:01", "ble:AA:BB:CC:DD:EE:03")

  @Test
  fun optionsMayLeaveOutAnyKey() {
    session.world.printer(lan)
    // Options holding only a timeout, or nothing at all, must still print.
    assertEquals("DorlaVex.printRaw $ok", call("printRaw", lan, bytes(1), options("{\"timeout\":5000}")))
    assertEquals("DorlaVex.printImage $ok", call("printImage", lan, image(), options("{}")))
  }

  @Test
  fun busyLanPrinterIsTriedAgainAfterTheRetryDelay() {
    // World's LAN printer starts listening only after 300 ms, so the first connect is refused and
    // the print succeeds only by trying again.
    session.world.printer(lan, busyMs = 300)
    assertEquals("DorlaVex.printRaw $ok", call("printRaw", lan, bytes(1), closing))
  }

  @Test
  fun printsStartedTogetherShareOneKeptConnection() {
    val printer = session.world.printer(lan)
    // 2048 bytes: each print waits 100 ms for the printer to drain them before it keeps its connection.
    val print = listOf("DorlaVex", "printRaw", lan, bytes(*IntArray(2048)), keeping)
    // Both prints start before either is awaited; the printer must see a single connection, and
    // disconnect must close it.
    assertEquals(listOf("DorlaVex.printRaw $ok", "DorlaVex.printRaw $ok"), session.together(listOf(print, print)))
    call("disconnect", lan)
    session.world.received(lan)
    assertEquals(listOf(false), printer.connections.map { it() })
  }

  @Test
  fun blePrintGoesToThePrinterServiceOneAcknowledgedChunkAtATime() {
    session.world.radio("on")
    session.world.printer("ble:AA:BB:CC:DD:EE:03")
    // After each write, World refuses the next one for 100 ms. It keeps only writes to the printer
    // characteristic and lists the settings service first. All 45 bytes arriving in order shows
    // the module waited for each acknowledgement and chose the printer service.
    assertEquals("DorlaVex.printRaw $ok", call("printRaw", "ble:AA:BB:CC:DD:EE:03", bytes(*IntArray(45) { it }), closing))
    assertArrayEquals(ByteArray(45) { it.toByte() }, session.world.received("ble:AA:BB:CC:DD:EE:03"))
  }

  @Test
  fun transparentBackgroundPrintsWhiteOnTheCanvasAndAtPaperWidth() {
    for (width in listOf(64, 384)) {
      // At 58 mm a line is 48 bytes; the black half of a 64 or 384 px image fills 4 or 24 of them,
      // and the rest stay white.
      val bytes = ZywellImageProcessor.processImageFile(World.halfBlackPng(width, 8, Color.TRANSPARENT), width, 58, false, "left", 0)
      // The first line after ESC @ and the band header: the black half set, the rest clear.
      assertEquals("48 bytes: " + "ff".repeat(width / 16) + "00".repeat(48 - width / 16), World.hex(bytes.copyOfRange(10, 58)))
    }
  }

  @Test
  fun printsAnImageAsRasterBands() {
    session.world.printer(lan)
    // Scaled to 384 px, the 64 x 16 image becomes 96 lines. The total size is 2 + 8 + 8 header
    // bytes, 4608 raster bytes and one feed.
    assertEquals("DorlaVex.printImage $ok", call("printImage", lan, image(), imageOptions))
    val received = session.world.received(lan)
    // ESC @, then GS v 0 bands of 48 bytes a line (96 lines: 50 and 46), then the feed; no cut on 58 mm paper.
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, 50, 0), received.copyOf(10))
    assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0, 46, 0), received.copyOfRange(10 + 48 * 50, 18 + 48 * 50))
    assertEquals(18 + 48 * 96 + 1, received.size)
    // The left half is black, the right half white.
    assertEquals(listOf(0xFF.toByte(), 0.toByte()), listOf(received[10 + 23], received[10 + 24]))
    assertEquals(0x0A.toByte(), received.last())
  }

  @Test
  fun cutCommandOnlyFor80mmPaper() {
    val path = image()
    val cut80 = ZywellImageProcessor.processImageFile(path, 384, 80, true, "left", 0)
    // On 80 mm paper the output ends with the feed and a fixed nine-byte tail. On 58 mm paper the
    // cut is asked for, but no GS V pair appears anywhere.
    assertArrayEquals(byteArrayOf(0x0A, 0x1D, 0x56, 0x42, 0x66, 0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), cut80.copyOfRange(cut80.size - 10, cut80.size))
    val cut58 = ZywellImageProcessor.processImageFile(path, 384, 58, true, "left", 0)
    assertEquals(0x0A.toByte(), cut58.last())
    assertTrue(cut58.toList().windowed(2).none { it == listOf<Byte>(0x1D, 0x56) })
  }

  @Test
  fun keptConnectionIsReusedUntilDisconnectOrTeardown() {
    session.world.radio("on")
    val printer = session.world.printer(lan)
    val bt = session.world.printer("bt:AA:BB:CC:DD:EE:01")
    // Two keepAlive LAN prints must share one open connection. A kept Bluetooth connection
    // survives the LAN disconnect until the host is destroyed.
    repeat(2) { call("printRaw", lan, bytes(1), keeping) }
    call("printRaw", "bt:AA:BB:CC:DD:EE:01", bytes(2), keeping)
    session.world.received(lan)
    assertEquals(listOf(true), printer.connections.map { it() })
    assertEquals("DorlaVex.disconnect resolved true", call("disconnect", lan))
    session.world.received(lan)
    assertEquals(listOf(false), printer.connections.map { it() })
    assertEquals(1, bt.connections.count { it() })
    session.host.destroy()
    assertEquals(0, bt.connections.count { it() })
  }

  @Test
  fun failuresResolveWithTheirErrorCodes() {
    // Nothing listens at lan and the radio is still off, so the LAN, Bluetooth and BLE calls fail;
    // a missing image resolves with success false rather than rejecting.
    assertTrue(call("testConnection", "nonsense").contains("\"code\":\"E5001\""))
    assertTrue(call("testConnection", lan).contains("\"code\":\"E1003\""))
    assertTrue(call("printRaw", lan, bytes(1), closing).contains("\"code\":\"E1004\""))
    // An octet of 300 makes the address invalid.
    assertTrue(call("testConnection", "lan:300.1.2.3:9100").contains("\"code\":\"E3002\""))
    assertTrue(call("testConnection", "bt:AA:BB:CC:DD:EE:01").contains("\"code\":\"E2001\""))
    assertTrue(call("printRaw", "ble:AA:BB:CC:DD:EE:03", bytes(1), closing).contains("\"success\":false"))
    val missing = call("printImage", lan, "/no/such/image.png", imageOptions)
    assertTrue(missing, missing.startsWith("DorlaVex.printImage resolved {\"error\":") && missing.contains("\"success\":false"))
  }
}
