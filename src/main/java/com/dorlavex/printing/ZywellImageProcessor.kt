/*
 * Turns an image file into a single ESC/POS byte stream for 58mm or 80mm paper. processImageFile
 * drives a fixed pipeline: strip a file URI prefix and load the file, measure the mean brightness,
 * scale to the requested width, place the image on a paper-width white canvas, threshold it to
 * pure black and white, and cut it into horizontal bands. generatePrintCommands then wraps those
 * bands in init, raster and optional feed and cut commands. The object keeps no state between
 * calls, and the decoded original bitmap is recycled on exit even when a step throws.
 */
package com.dorlavex.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import net.posprinter.utils.BitmapProcess
import net.posprinter.utils.BitmapToByteData
import net.posprinter.utils.DataForSendToPrinterPos58
import net.posprinter.utils.DataForSendToPrinterPos80

/**
 * Image processing for Zywell (ESC/POS) printers
 * Uses the POS printer SDK's BitmapProcess and BitmapToByteData
 */
object ZywellImageProcessor {
  private const val TAG = "ZywellImageProcessor"

  /**
   * Process image file to ESC/POS commands
   * @param imagePath Full path to image file
   * @param widthPx Target width in pixels
   * @param paperWidthMm Paper width in millimeters (58mm or 80mm)
   * @param isCutPaper Whether to add feed and cut commands at end
   * @param align Alignment: "left", "center", "right"
   * @param marginMm Margin in millimeters from the aligned edge (default: 0mm)
   * @return ByteArray with ESC/POS print commands
   */
  @Throws(IOException::class)
  fun processImageFile(
      imagePath: String,
      widthPx: Int,
      paperWidthMm: Int = 80,
      isCutPaper: Boolean = false,
      align: String = "left",
      marginMm: Int = 0
  ): ByteArray {
    Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - START: path=$imagePath, width=$widthPx, paper=${paperWidthMm}mm, align=$align, margin=${marginMm}mm")

    // Clean file:// prefix
    val cleanPath = when {
      imagePath.startsWith("file://") -> Uri.decode(imagePath.substring(7))
      imagePath.startsWith("file:") -> Uri.decode(imagePath.substring(5))
      else -> imagePath
    }
    // When the file cannot be decoded, decodeFile returns null and the method throws
    // IllegalArgumentException rather than IOException.
    Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - CLEAN PATH: $cleanPath")

    // Load bitmap from file
    val originalBitmap = BitmapFactory.decodeFile(cleanPath)
      ?: throw IllegalArgumentException("Failed to load image from $cleanPath")

    Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - LOADED: ${originalBitmap.width}x${originalBitmap.height}")

    // Every step after a successful decode runs inside try, so the original bitmap is recycled
    // whether the pipeline returns or throws.
    try {
      // Calculate adaptive threshold based on image characteristics
      val threshold = calculateAdaptiveThreshold(originalBitmap)
      // The threshold is measured on the original image, before scaling or padding, so the white
      // margin added later does not change it.
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - THRESHOLD: $threshold")

      // 1. Compress bitmap to target width
      val compressedBitmap = BitmapProcess.compressBmpByYourWidth(originalBitmap, widthPx)
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - COMPRESSED: ${compressedBitmap.width}x${compressedBitmap.height}")

      // 2. Add margin and apply alignment
      val marginPx = marginMm * 8 // ~8px per mm for thermal printers (203 DPI)
      // At 8 px per mm, a 5 mm margin becomes 40 px.
      val alignedBitmap = addMarginAndAlign(compressedBitmap, marginPx, align, paperWidthMm)
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - ALIGNED: margin=${marginMm}mm (${marginPx}px), align=$align, paper=${paperWidthMm}mm")

      // 3. Convert to grey image with adaptive threshold
      val greyBitmap = convertGreyImgWithThreshold(alignedBitmap, threshold)
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - GREY: threshold=$threshold")

      // 4. Cut into bands (50px each)
      val bands = BitmapProcess.cutBitmap(50, greyBitmap)
      // Any paper width up to 58 mm selects the 58mm command set at 384 px, and anything wider
      // selects the 80mm set at 576 px; a value of 72, for example, is treated as 80. Alignment is
      // passed as "left" because the image already sits at its offset on a full paper-width
      // canvas.
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - BANDS: ${bands.size} bands")

      // 5. Generate ESC/POS commands; alignment is already applied to the bitmap
      val commands = generatePrintCommands(
        bands,
        if (paperWidthMm <= 58) 58 else 80,
        if (paperWidthMm <= 58) 384 else 576,
        isCutPaper,
        "left"
      )
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.processImageFile - SUCCESS: ${commands.size} bytes total")

      return commands
    } finally {
      // Only the original is recycled; the scaled, aligned and grey bitmaps are left to garbage
      // collection.
      originalBitmap.recycle()
    }
  }

  /**
   * Add margin and apply alignment to bitmap
   *
   * @param sourceBitmap Original compressed bitmap
   * @param marginPx Margin in pixels from the aligned edge
   * @param align Alignment: "left", "center", "right"
   * @param paperWidthMm Paper width in mm (58 or 80)
   * @return Bitmap of paper width with the source drawn at the aligned offset
   */
  private fun addMarginAndAlign(
      sourceBitmap: Bitmap,
      marginPx: Int,
      align: String,
      paperWidthMm: Int
  ): Bitmap {
    val sourceWidth = sourceBitmap.width
    val sourceHeight = sourceBitmap.height

    // Target width is the paper width aligned to 8px
    val paperWidthPx = if (paperWidthMm <= 58) 384 else 576
    // Both 384 and 576 are already multiples of 8, so rounding up leaves them unchanged: (384 + 7)
    // / 8 * 8 = 384.
    val targetWidth = ((paperWidthPx + 7) / 8) * 8  // Align to 8px

    // If bitmap already matches target, return as is; one with transparency still goes onto white
    if (sourceWidth == targetWidth && align == "left" && marginPx == 0 && !sourceBitmap.hasAlpha()) {
      // This shortcut requires align to be exactly "left". Other casings such as "Left" skip it
      // but still draw at offset 0 below, so the picture comes out the same.
      return sourceBitmap
    }

    // Calculate horizontal offset based on alignment
    val offsetX = when (align.lowercase(Locale.ROOT)) {
      "center" -> (targetWidth - sourceWidth) / 2
      "right" -> targetWidth - sourceWidth - marginPx
      else -> marginPx  // "left" = 0 or margin
    }

    // Create new bitmap with target width and white background
    val resultBitmap = Bitmap.createBitmap(targetWidth, sourceHeight, Bitmap.Config.ARGB_8888)
    // With a 576 px target and a 400 px source, center gives (576 - 400) / 2 = 88 and ignores the
    // margin, right with a 40 px margin gives 576 - 400 - 40 = 136, and left uses the margin
    // itself. Any unrecognised value is treated as left. The height is kept; only the width
    // changes.
    val canvas = Canvas(resultBitmap)

    // Fill with white background
    canvas.drawColor(Color.WHITE)

    // Draw source bitmap at calculated offset
    canvas.drawBitmap(sourceBitmap, offsetX.toFloat(), 0f, null)

    return resultBitmap
  }

  /**
   * Calculate adaptive threshold based on image luminance
   */
  private fun calculateAdaptiveThreshold(bitmap: Bitmap): Int {
    // Reads every pixel into one array of width * height ints, so memory use grows with the full
    // decoded image.
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    var totalR = 0.0
    var totalG = 0.0
    var totalB = 0.0

    for (pixel in pixels) {
      // Each pixel counts as it shows on the white canvas: transparent pixels count as white.
      val a = (pixel ushr 24) and 0xFF
      val r = ((pixel and 0xFF0000) shr 16) * a / 255 + 255 - a
      val g = ((pixel and 0xFF00) shr 8) * a / 255 + 255 - a
      val b = (pixel and 0xFF) * a / 255 + 255 - a
      totalR += r
      totalG += g
      totalB += b
    }

    // The result is the mean of the three channel averages, between 0 and 255. An all-white image
    // gives 255, and an image that is half black and half white gives 382.5 / 3 = 127.
    val avgR = totalR / pixels.size
    val avgG = totalG / pixels.size
    val avgB = totalB / pixels.size

    // Calculate average brightness and use it as threshold
    return ((avgR + avgG + avgB) / 3).toInt()
  }

  /**
   * Convert bitmap to grey image using adaptive threshold
   */
  private fun convertGreyImgWithThreshold(bitmap: Bitmap, threshold: Int): Bitmap {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    for (i in pixels.indices) {
      val pixel = pixels[i]
      val r = (pixel and 0xFF0000) shr 16
      val g = (pixel and 0xFF00) shr 8
      val b = pixel and 0xFF
      // Grey is the plain mean of the three channels, the same measure used to compute the
      // threshold.
      val grey = (r + g + b) / 3

      // Use adaptive threshold instead of fixed values
      val newPixel = if (grey < threshold) 0 else 255
      // Pixels strictly darker than the threshold become opaque black and all others opaque white.
      // With a threshold of 255, only pure white stays white and grey 254 turns black.
      pixels[i] = (0xFF shl 24) or (newPixel shl 16) or (newPixel shl 8) or newPixel
    }

    // The result is a new bitmap built from the array; the input bitmap is not modified.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
  }

  /**
   * Generate ESC/POS print commands from image bands with alignment and paper cut
   */
  @Throws(IOException::class)
  private fun generatePrintCommands(imageBands: List<Bitmap>, paperSize: Int, widthPx: Int, isCutPaper: Boolean, align: String): ByteArray {
    // Commands build up in memory in a fixed order: init, one raster command per band in list
    // order, then the optional footer.
    val outputStream = ByteArrayOutputStream()

    // Convert align string to AlignType
    val alignType = when (align.lowercase(Locale.ROOT)) {
      "center" -> BitmapToByteData.AlignType.Center
      "right" -> BitmapToByteData.AlignType.Right
      else -> BitmapToByteData.AlignType.Left
    }
    Log.d(TAG, "[Native:Android] ZywellImageProcessor.generatePrintCommands - ALIGN: $align -> $alignType")

    // Initialize printer
    val init = if (paperSize == 58) {
      // paperSize is compared with exactly 58; any other value uses the 80mm command set.
      DataForSendToPrinterPos58.initializePrinter()
    } else {
      DataForSendToPrinterPos80.initializePrinter()
    }
    outputStream.write(init)
    Log.d(TAG, "[Native:Android] ZywellImageProcessor.generatePrintCommands - INIT: ${init.size}b")

    // Print each band with alignment
    imageBands.forEachIndexed { index, band ->
      val printData = if (paperSize == 58) {
        // Every band is sent with the same dither type, alignment and printable width, widthPx.
        DataForSendToPrinterPos58.printRasterBmp(
          0,
          band,
          BitmapToByteData.BmpType.Dithering,
          alignType,
          widthPx
        )
      } else {
        DataForSendToPrinterPos80.printRasterBmp(
          0,
          band,
          BitmapToByteData.BmpType.Dithering,
          alignType,
          widthPx
        )
      }
      outputStream.write(printData)
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.generatePrintCommands - BAND ${index + 1}/${imageBands.size}: size=${band.width}x${band.height}, cmd=${printData.size}b")
    }

    // Add paper cut command if requested
    if (isCutPaper) {
      // Feed paper before cutting
      val feed = if (paperSize == 58) {
        DataForSendToPrinterPos58.printAndFeedLine()
      } else {
        DataForSendToPrinterPos80.printAndFeedLine()
      }
      outputStream.write(feed)

      // On 58mm paper only the feed is written; the cut command and the pulse bytes after it are
      // sent for 80mm only.
      if (paperSize == 80) {
        val escCut = DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(0x42, 0x66)
        outputStream.write(escCut)
        outputStream.write(byteArrayOf(0x1b, 0x70, 0x00, 0x19, 0xfa.toByte()))  // ESC p - Pulse
      }
      Log.d(TAG, "[Native:Android] ZywellImageProcessor.generatePrintCommands - FOOTER: added")
    }

    Log.d(TAG, "[Native:Android] ZywellImageProcessor.generatePrintCommands - TOTAL: ${outputStream.size()}b")
    return outputStream.toByteArray()
  }
}
