// Replacement for the POS printer utilities (net.posprinter.utils): ESC/POS commands for 58 mm and
// 80 mm printers.
package net.posprinter.utils

import android.graphics.Bitmap

open class PosCommands {
  /** ESC @ */
  fun initializePrinter(): ByteArray = byteArrayOf(0x1B, 0x40)

  /** LF */
  fun printAndFeedLine(): ByteArray = byteArrayOf(0x0A)

  /** GS v 0 m xL xH yL yH, then the bitmap's raster rows within widthPx dots. */
  fun printRasterBmp(
      m: Int,
      bitmap: Bitmap,
      type: BitmapToByteData.BmpType,
      align: BitmapToByteData.AlignType,
      widthPx: Int
  ): ByteArray {
    val bytesPerLine = (widthPx + 7) / 8
    val header = byteArrayOf(
      0x1D, 0x76, 0x30, m.toByte(),
      (bytesPerLine and 0xFF).toByte(), (bytesPerLine shr 8).toByte(),
      (bitmap.height and 0xFF).toByte(), (bitmap.height shr 8).toByte(),
    )
    return header + BitmapToByteData.rasterRows(bitmap, type, align, widthPx)
  }
}

object DataForSendToPrinterPos58 : PosCommands()

object DataForSendToPrinterPos80 : PosCommands() {
  /** GS V m n: select the cut mode m and cut, feeding n first where m asks for it. */
  fun selectCutPagerModerAndCutPager(m: Int, n: Int): ByteArray =
    byteArrayOf(0x1D, 0x56, m.toByte(), n.toByte())
}
