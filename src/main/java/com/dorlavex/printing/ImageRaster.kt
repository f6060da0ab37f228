/*
 * Turns an image file on disk into one ESC/POS byte stream for a thermal printer. processImageFile
 * resolves the path, decodes the file, scales it to the requested pixel width, and hands the
 * bitmap to toSimpleESCPOSRaster. That function writes a reset, optional print-area and
 * left-margin settings, and an alignment byte, then packs the pixels into 1-bit raster bands. Any
 * failure is rethrown as a PrintError with IMAGE_DECODE_ERROR after the bitmaps are recycled.
 */
package com.dorlavex.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Image rasterizer to ESC/POS commands
 * Uses Bayer 8x8 ordered dithering + fixed width based on paper size
 */
object ImageRaster {

  private const val TAG = "ImageRaster"
  /**
   * Rows per raster band; an image 120 px tall is sent as bands of 50, 50 and 20 lines.
   */
  private const val MAX_BAND_HEIGHT = 50

  // Default print widths by paper size (203 DPI - Standard Thermal)
  private const val WIDTH_58MM = 384
  private const val WIDTH_80MM = 576
  private const val WIDTH_112MM = 832

  /**
   * Exponent applied to normalized gray, so midtones print darker: 0.5 becomes about 0.42.
   */
  private const val GAMMA = 1.25

  /**
   * Image Preparation:
   * 1. Load Bitmap (Decode File)
   * 2. Scale to the requested width
   * 3. Convert to ESC/POS Raster (Dithering/Slicing/Commands)
   */
  @JvmStatic
  @Throws(PrintError::class)
  fun processImageFile(
      imagePath: String,
      widthPx: Int = WIDTH_58MM,
      paperWidthMm: Int? = null,
      isCutPaper: Boolean = false,
      marginMm: Double = 0.0,
      align: Int = 0
  ): ByteArray {
    Log.d(TAG, "[Native:Android] $TAG.processImageFile - START: path=$imagePath, width=${widthPx}px, paper=${paperWidthMm}mm")

    // Clean file:// or file: prefix
    val cleanPath = when {
        imagePath.startsWith("file://") -> Uri.decode(imagePath.substring(7))
        imagePath.startsWith("file:") -> Uri.decode(imagePath.substring(5))
        else -> imagePath
    }
    Log.d(TAG, "[Native:Android] $TAG.processImageFile - CLEAN PATH: $cleanPath")

    val file = File(cleanPath)
    if (!file.exists()) {
      Log.e(TAG, "[Native:Android] $TAG.processImageFile - ERROR: File not found - $cleanPath")
      throw PrintError(PrintErrorCode.IMAGE_DECODE_ERROR, "File not found: $cleanPath")
    }

    if (!file.canRead()) {
      Log.e(TAG, "[Native:Android] $TAG.processImageFile - ERROR: Cannot read file - $cleanPath")
      throw PrintError(PrintErrorCode.IMAGE_DECODE_ERROR, "Cannot read file: $cleanPath")
    }

    var originalBitmap: Bitmap? = null
    var scaledBitmap: Bitmap? = null

    try {
      // Önce bitmap'i ARGB_8888 olarak zorla (Alfa kanalı için kritiktir)
      val options =
          BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            // A sample size of 1 decodes at full resolution, so a very large file may throw the
            // OutOfMemoryError handled below.
            inSampleSize = 1
          }
      Log.d(TAG, "[Native:Android] $TAG.processImageFile - LOAD: Using ARGB_8888")

      // Fotoğrafı dosyadan yükle
      originalBitmap =
          BitmapFactory.decodeFile(cleanPath, options)
              ?: throw PrintError(
                  PrintErrorCode.IMAGE_DECODE_ERROR, "Cannot decode: $cleanPath")
      Log.d(
          TAG,
          "[Native:Android] $TAG.processImageFile - LOADED: ${originalBitmap.width}x${originalBitmap.height}")

      // Scale to the requested width keeping the aspect ratio
      val scale = widthPx.toFloat() / originalBitmap.width
      // Height keeps the aspect ratio: a 1000x500 source at widthPx 384 gives scale 0.384 and a
      // height of 192.
      val scaledHeight = (originalBitmap.height * scale).toInt()
      val scaled = Bitmap.createScaledBitmap(originalBitmap, widthPx, scaledHeight, true)
      scaledBitmap = scaled
      // createScaledBitmap can return the same object when the size is unchanged, so the source is
      // recycled only when a new bitmap was made.
      if (scaled !== originalBitmap) originalBitmap.recycle()
      Log.d(TAG, "[Native:Android] $TAG.processImageFile - SCALED: ${widthPx}x${scaledHeight}")

      // Convert to ESC/POS Raster
      val result = toSimpleESCPOSRaster(scaled, paperWidthMm, isCutPaper, marginMm, align)
      scaled.recycle()

      Log.d(TAG, "[Native:Android] $TAG.processImageFile - SUCCESS: ${result.size} bytes generated")
      return result
    } catch (oom: OutOfMemoryError) {
      originalBitmap?.recycle()
      scaledBitmap?.recycle()
      // Recycling first lets the collection request reclaim the pixel memory before the error
      // propagates.
      System.gc()
      Log.e(TAG, "[Native:Android] $TAG.processImageFile - ERROR: Out of memory", oom)
      throw PrintError(
          PrintErrorCode.IMAGE_DECODE_ERROR, "Out of memory - image too large")
    } catch (e: Exception) {
      originalBitmap?.recycle()
      scaledBitmap?.recycle()
      Log.e(TAG, "[Native:Android] $TAG.processImageFile - ERROR: ${e.message}", e)
      throw PrintError(PrintErrorCode.IMAGE_DECODE_ERROR, "Failed: ${e.message}")
    }
  }

  /**
   * Convert to ESC/POS raster bands with Bayer 8x8 dithering and gamma correction.
   *
   * Each band: header, xL xH (width in bytes, little-endian), yL yH (height in lines,
   * little-endian), then 1 bit per pixel (1 = black).
   */
  private fun toSimpleESCPOSRaster(
      bitmap: Bitmap,
      paperWidthMm: Int?,
      isCutPaper: Boolean,
      marginMm: Double,
      align: Int
  ): ByteArray {
    val width = bitmap.width
    val height = bitmap.height
    // Rounds up to whole bytes: 384 px gives 48 bytes and 385 px gives 49, with the unused
    // trailing bits left at 0.
    val bytesPerLine = (width + 7) / 8

    val os = ByteArrayOutputStream()

    // --- STEP 1: Printer Reset / Initialize ---
    os.write(byteArrayOf(0x1B, 0x40))
    Log.d(TAG, "[Native:Android] $TAG.toSimpleESCPOSRaster - INIT: Printer reset")

    // --- STEP 2: Explicit Printer Margins ---
    if (paperWidthMm != null) {
      // Uses 8 dots per mm: 58 mm paper with 2 mm margins gives 54 mm, or 432 dots, written low
      // byte then high byte as 0xB0 0x01.
      val printAreaMm = paperWidthMm - (2 * marginMm)
      val dotsPerMm = 8.0
      val printAreaDots = (printAreaMm * dotsPerMm).toInt()

      os.write(byteArrayOf(0x1D, 0x57, (printAreaDots and 0xFF).toByte(), ((printAreaDots shr 8) and 0xFF).toByte()))
      Log.d(
          TAG,
          "[Native:Android] $TAG.toSimpleESCPOSRaster - PRINT AREA: ${printAreaMm}mm (${printAreaDots} dots) with ${marginMm}mm margins")

      // The left margin is sent only for a positive margin; the print area above already excludes
      // both margins.
      if (marginMm > 0) {
        val marginDots = (marginMm * dotsPerMm).toInt()
        os.write(byteArrayOf(0x1D, 0x4C, (marginDots and 0xFF).toByte(), ((marginDots shr 8) and 0xFF).toByte()))
        Log.d(
            TAG,
            "[Native:Android] $TAG.toSimpleESCPOSRaster - LEFT MARGIN: ${marginMm}mm (${marginDots} dots)")
      }
    }

    // --- STEP 3: Set Alignment ---
    os.write(byteArrayOf(0x1B, 0x61, align.toByte()))
    Log.d(
        TAG,
        "[Native:Android] $TAG.toSimpleESCPOSRaster - ALIGN: ${when (align) {
        0 -> "left"
        1 -> "center"
        2 -> "right"
        else -> "left"
    }}")

    // --- STEP 4: Raster Bitmap ---
    val bayer8x8 = arrayOf(
        intArrayOf(0, 32, 8, 40, 2, 34, 10, 42),
        intArrayOf(48, 16, 56, 24, 50, 18, 58, 26),
        intArrayOf(12, 44, 4, 36, 14, 46, 6, 38),
        intArrayOf(60, 28, 52, 20, 62, 30, 54, 22),
        intArrayOf(3, 35, 11, 43, 1, 33, 9, 41),
        intArrayOf(51, 19, 59, 27, 49, 17, 57, 25),
        intArrayOf(15, 47, 7, 39, 13, 45, 5, 37),
        intArrayOf(63, 31, 55, 23, 61, 29, 53, 21))
    Log.d(
        TAG,
        "[Native:Android] $TAG.toSimpleESCPOSRaster - DITHER: Bayer 8x8, gamma=$GAMMA")

    var currentY = 0
    while (currentY < height) {
      val bandHeight = minOf(MAX_BAND_HEIGHT, height - currentY)

      // Band header, then xL xH yL yH
      os.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
      os.write(bytesPerLine and 0xFF)
      os.write((bytesPerLine shr 8) and 0xFF)
      os.write(bandHeight and 0xFF)
      os.write((bandHeight shr 8) and 0xFF)

      // Logs the band size once, for the first band, rather than for each band.
      if (currentY == 0) {
        Log.d(
            TAG,
            "[Native:Android] $TAG.toSimpleESCPOSRaster - BAND: width=${bytesPerLine} bytes (${width}px), height=${bandHeight} lines")
      }

      val pixels = IntArray(width * bandHeight)
      // Reads only this band's rows, with the row stride equal to the width, so the pixel at (x,
      // localY) is at localY * width + x.
      bitmap.getPixels(pixels, 0, width, 0, currentY, width, bandHeight)

      for (localY in 0 until bandHeight) {
        for (xByte in 0 until bytesPerLine) {
          var byteVal = 0
          for (bit in 0 until 8) {
            val x = xByte * 8 + bit
            if (x < width) {
              val pixel = pixels[localY * width + x]
              val r = (pixel shr 16) and 0xFF
              val g = (pixel shr 8) and 0xFF
              val b = pixel and 0xFF
              // Transparent pixels print as the white paper under them
              val a = (pixel ushr 24) and 0xFF
              // Blends the pixel over white paper using alpha. When a is 0, gray is 255 and the
              // pixel stays white. When the pixel is opaque black, gray is 0 and it always prints
              // black, because the lowest threshold is 0.5/64.
              val gray = (r + g + b) / 3 * a / 255 + 255 - a
              val grayF = gray / 255.0
              val gammaGray = Math.pow(grayF, GAMMA)
              // Indexes the matrix by the absolute row, not the row within the band, so the dither
              // pattern continues across band boundaries without seams. Thresholds range from
              // 0.5/64 to 63.5/64.
              val threshold = (bayer8x8[(currentY + localY) % 8][x % 8] + 0.5) / 64.0
              if (gammaGray < threshold) {
                // The most significant bit is the leftmost pixel of each 8-pixel group.
                byteVal = byteVal or (0x80 shr bit)
              }
            }
          }
          os.write(byteVal)
        }
      }
      // Moving by the actual band height makes the last, shorter band end exactly at the image
      // height.
      currentY += bandHeight
    }

    return os.toByteArray()
  }
}
