/*
 * Checks ImageRaster.processImageFile's printer bytes for half-black PNGs made by World: the reset
 * and alignment prefix, raster bands and their bits, the print area and margin a paper width adds,
 * white output for transparent pixels, and the error code for an unreadable file.
 */
package com.dorlavex.printing

import android.graphics.Color
import com.symevia.World
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageRasterTest {
  /** A PNG, 384 x 120: black on the left half, white on the right. */
  private fun image() = World.halfBlackPng(384, 120)

  @Test
  fun rastersBlackAsSetBitsInBandsOfAtMost50Lines() {
    // 384 px is 48 bytes a line; the 120 lines split into bands of 50, 50 and 20, and each set bit
    // is a black dot.
    val bytes = ImageRaster.processImageFile(image(), 384, null, false, 0.0, 0)
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0), bytes.copyOf(5))
    var offset = 5
    val heights = mutableListOf<Int>()
    while (offset < bytes.size) {
      assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0), bytes.copyOfRange(offset, offset + 6))
      // Only the low byte of the line count is read, which is enough for bands of at most 50
      // lines.
      val height = bytes[offset + 6].toInt()
      heights.add(height)
      val rows = bytes.copyOfRange(offset + 8, offset + 8 + 48 * height)
      for (row in 0 until height) {
        assertTrue(rows.copyOfRange(row * 48, row * 48 + 24).all { it == 0xFF.toByte() })
        assertTrue(rows.copyOfRange(row * 48 + 24, row * 48 + 48).all { it == 0.toByte() })
      }
      offset += 8 + 48 * height
    }
    assertEquals(listOf(50, 50, 20), heights)
  }

  @Test
  fun paperWidthWithMarginSetsPrintAreaAndLeftMargin() {
    // 432 is 0x01B0, sent low byte first.
    val bytes = ImageRaster.processImageFile(image(), 384, 58, false, 2.0, 1)
    // GS W 432 dots (54 mm), GS L 16 dots (2 mm), ESC a 1.
    assertArrayEquals(
      byteArrayOf(0x1B, 0x40, 0x1D, 0x57, 0xB0.toByte(), 0x01, 0x1D, 0x4C, 0x10, 0, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30),
      bytes.copyOf(16),
    )
  }

  @Test
  fun transparentPixelsPrintAsWhitePaper() {
    // 64 px gives 8 bytes a line, and the band header ends at byte 13 = 2 + 3 + 8.
    val bytes = ImageRaster.processImageFile(World.halfBlackPng(64, 8, Color.TRANSPARENT), 64, null, false, 0.0, 0)
    // After ESC @, ESC a 0 and the band header: 8 lines of 8 bytes, the black half set.
    assertEquals("64 bytes: " + "ffffffff00000000".repeat(8), World.hex(bytes.copyOfRange(13, bytes.size)))
  }

  @Test(expected = PrintError::class)
  fun missingFileIsAnImageDecodeError() {
    // The catch checks the code and then rethrows, so the test passes only when both the exception
    // type and its code match.
    try {
      ImageRaster.processImageFile("/no/such/file.png")
    } catch (e: PrintError) {
      assertEquals(PrintErrorCode.IMAGE_DECODE_ERROR, e.errorCode)
      throw e
    }
  }
}
