// Replacement for the POS printer utilities (net.posprinter.utils), which no registry serves:
// scales a bitmap to a width and cuts it into bands for raster printing.
package net.posprinter.utils

import android.graphics.Bitmap

object BitmapProcess {
  /** Scales to the given width, keeping the aspect ratio. */
  @JvmStatic
  fun compressBmpByYourWidth(bitmap: Bitmap, width: Int): Bitmap {
    val height = maxOf(1, Math.round(bitmap.height.toFloat() * width / bitmap.width))
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
  }

  /** Cuts the bitmap into horizontal bands of at most the given height, top to bottom. */
  @JvmStatic
  fun cutBitmap(height: Int, bitmap: Bitmap): List<Bitmap> =
    (0 until bitmap.height step height).map { y ->
      Bitmap.createBitmap(bitmap, 0, y, bitmap.width, minOf(height, bitmap.height - y))
    }
}
