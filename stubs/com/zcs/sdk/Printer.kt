// Stand-in for the POS terminal's SDK (com.zcs.sdk): the built-in printer, a device. It keeps the
// queued page and, when printing starts, prints it as text lines on standard output ("zcs: ...").
package com.zcs.sdk

import android.graphics.Bitmap
import android.text.Layout
import com.zcs.sdk.print.PrnStrFormat

class Printer {
  /** The printer's status code: 0 when ready, for example -1403 when out of paper. */
  var status = 0
  private val page = mutableListOf<String>()

  fun getPrinterStatus(): Int = status

  fun setPrintAppendString(text: String, format: PrnStrFormat): Int {
    page.add("text \"$text\" align=${format.ali} style=${format.style} size=${format.textSize}")
    return 0
  }

  fun setPrintAppendBitmap(bitmap: Bitmap, align: Layout.Alignment): Int {
    page.add("bitmap ${bitmap.width}x${bitmap.height} align=$align")
    return 0
  }

  fun setPrintStart(): Int {
    if (status != 0) return status
    page.forEach { println("zcs: $it") }
    page.clear()
    return 0
  }

  fun openPrnCutter(mode: Byte): Int {
    println("zcs: cut")
    return 0
  }
}
