// Stand-in for the POS terminal's SDK (com.zcs.sdk), a device: gives the terminal's system device
// and its built-in printer.
package com.zcs.sdk

class DriverManager private constructor() {
  val baseSysDevice = Sys()
  val printer = Printer()

  companion object {
    private val instance = DriverManager()

    @JvmStatic fun getInstance(): DriverManager = instance
  }
}
