package com.symevia

import android.graphics.Bitmap
import android.util.Base64
import com.zcs.sdk.DriverManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZcsPrinterModuleTest {
  private val session = JsHost.Session()
  private val device = DriverManager.getInstance()

  /**
   * Strips the echoed call name, so "ZcsPrinterModule.initSdk resolved true" becomes "resolved
   * true".
   */
  private fun call(method: String, vararg args: Any?) =
    session.call("ZcsPrinterModule", method, args.toList()).removePrefix("ZcsPrinterModule.$method ")

  /** The lines the device printed on standard output during the block. */
  private fun printed(block: () -> Unit): List<String> {
    val out = System.out
    val captured = ByteArrayOutputStream()
    System.setOut(PrintStream(captured, true))
    // Restoring System.out in finally keeps a failing assertion inside the block from leaving
    // output captured for later tests.
    try { block() } finally { System.setOut(out) }
    // Keeps only the device's "zcs:" lines, dropping event lines that the session also prints.
    return captured.toString().lines().filter { it.startsWith("zcs:") }
  }

  /**
   * A blank 16x8 bitmap, so the printed line reads "bitmap 16x8".
   */
  private val png: String = ByteArrayOutputStream().also {
    Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

  @Before
  fun readyDevice() {
    device.baseSysDevice.powered = true
    device.baseSysDevice.faulty = false
    device.printer.status = 0
  }

  @Test
  fun printsQueuedTextAndBitmapThenCuts() {
    assertEquals("resolved true", call("initSdk"))
    assertEquals("resolved 0", call("getPrinterStatus"))
    assertEquals("resolved true", call("printText", "Total 12.50", 1.0, true, 24.0))
    assertEquals("resolved true", call("printText", "Thank you", 0.0, false, 20.0))
    assertEquals("resolved true", call("printBitmap", png, 2.0))
    // Alignments 1.0, 0.0 and 2.0 come out as ALIGN_CENTER, ALIGN_NORMAL and ALIGN_OPPOSITE, and
    // nothing prints until startPrint.
    assertEquals(
      listOf(
        "zcs: text \"Total 12.50\" align=ALIGN_CENTER style=BOLD size=24",
        "zcs: text \"Thank you\" align=ALIGN_NORMAL style=NORMAL size=20",
        "zcs: bitmap 16x8 align=ALIGN_OPPOSITE",
      ),
      printed { assertEquals("resolved true", call("startPrint")) },
    )
    assertEquals(listOf("zcs: cut"), printed { assertEquals("resolved true", call("cutPaper")) })
  }

  @Test
  fun everyCallBeforeInitIsRejected() {
    listOf(
      call("getPrinterStatus"), call("printText", "x", 0.0, false, 20.0), call("printBitmap", png, 0.0),
      call("startPrint"), call("cutPaper"),
    ).forEach { assertEquals("rejected NOT_INITIALIZED Call initSdk() first", it) }
  }

  @Test
  fun initRetriesOnceAfterPowerOn() {
    device.baseSysDevice.powered = false
    assertEquals("resolved true", call("initSdk"))
    device.baseSysDevice.faulty = true
    // Only the prefix is checked, since the message after the code is not fixed here.
    assertTrue(call("initSdk").startsWith("rejected SDK_INIT_FAILED"))
  }

  @Test
  fun printerFaultsAreRejected() {
    call("initSdk")
    assertEquals("rejected DECODE_ERROR Failed to decode base64 image to bitmap", call("printBitmap", "aGVsbG8=", 0.0))
    device.printer.status = -1403
    assertEquals("rejected PAPER_OUT Printer is out of paper", call("printText", "x", 0.0, false, 20.0))
    assertEquals("rejected PAPER_OUT Printer is out of paper", call("printBitmap", png, 0.0))
    assertEquals("rejected PRINT_START_FAILED setPrintStart returned code=-1403", call("startPrint"))
    // With status -1403, cutPaper still resolves but prints no "zcs: cut" line.
    assertEquals(emptyList<String>(), printed { assertEquals("resolved true", call("cutPaper")) })
  }
}
