// Stand-in for the POS terminal's SDK (com.zcs.sdk): the terminal's system device. The SDK starts
// only while the terminal is powered and not faulty.
package com.zcs.sdk

class Sys {
  var powered = true
  var faulty = false

  fun sdkInit(): Int = if (powered && !faulty) 0 else SDK_INIT_ERROR

  fun sysPowerOn(): Int {
    powered = true
    return 0
  }

  companion object {
    const val SDK_INIT_ERROR = -1001
  }
}
