// Stand-in for the POS terminal's SDK (com.zcs.sdk.print): the format of a line of text.
package com.zcs.sdk.print

import android.text.Layout

enum class PrnTextStyle { NORMAL, BOLD }

class PrnStrFormat {
  var textSize = 24
  var style = PrnTextStyle.NORMAL
  var ali: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
}
