/*
 * Starts the app as JsHost does and checks three things: its three modules answer to their JS
 * names, the React context holds the launched MainActivity, and the built-in printer module
 * rejects a status query before initSdk.
 */
package com.symevia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsFromTheManifestWithItsModulesAndActivity() {
    val session = JsHost.Session()
    listOf("DorlaVex", "BluetoothStateManager", "ZcsPrinterModule").forEach {
      assertEquals(it, session.host.getNativeModule(it)?.getName())
    }
    assertSame(session.activity, session.host.currentReactContext!!.currentActivity)
    assertEquals(
      "ZcsPrinterModule.getPrinterStatus rejected NOT_INITIALIZED Call initSdk() first",
      session.call("ZcsPrinterModule", "getPrinterStatus", emptyList()),
    )
  }
}
