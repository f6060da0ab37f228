/*
 * Drives Bluetooth scanning through DorlaVex and adapter state through BluetoothStateManager.
 * World plays the radio, and each result is read from the session's promises and emitted events.
 * Tests turn the radio on first, because World starts the adapter off.
 */
package com.symevia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
  /**
   * JUnit makes a new instance for each test, so every test starts a fresh app with no events.
   */
  private val session = JsHost.Session()

  private fun call(module: String, method: String, vararg args: Any?) = session.call(module, method, args.toList())

  /**
   * The trailing space keeps one event name from matching a longer name that begins with it.
   */
  private fun events(name: String) = session.events.filter { it.startsWith("event $name ") }

  @Test
  fun scanReportsPairedThenEachFoundDeviceOnceThenTheSummary() {
    session.world.radio("on")
    session.world.radio("paired", "AA:BB:CC:DD:EE:01", "Kitchen", "classic")
    assertEquals("DorlaVex.scanBluetoothDevices resolved {\"success\":true}", call("DorlaVex", "scanBluetoothDevices"))
    // Each found device is reported once: Bar, found twice, gives one event, and Kitchen, already
    // paired, gives none.
    repeat(2) { session.world.radio("found", "AA:BB:CC:DD:EE:02", "Bar", "le") }
    session.world.radio("found", "AA:BB:CC:DD:EE:01", "Kitchen", "classic")
    session.world.radio("finish")

    assertTrue(events("EVENT_DEVICE_ALREADY_PAIRED").single().contains("Kitchen"))
    val found = events("EVENT_DEVICE_FOUND").single()
    // World's type "le" must come out as deviceType "ble".
    assertTrue(found.contains("Bar") && found.contains("\\\"deviceType\\\":\\\"ble\\\""))
    val done = events("EVENT_DEVICE_DISCOVER_DONE").single()
    // The summary carries the paired and found lists, each as a JSON string inside the event
    // object.
    assertTrue(done.contains("\"paired\":\"[{\\\"name\\\":\\\"Kitchen\\\"") && done.contains("\"found\":\"[{\\\"name\\\":\\\"Bar\\\""))
  }

  @Test
  fun stoppedScanReportsNothingMore() {
    session.world.radio("on")
    call("DorlaVex", "scanBluetoothDevices")
    assertEquals("DorlaVex.stopScanDevices resolved true", call("DorlaVex", "stopScanDevices"))
    // After a stop, neither a found device nor the discovery's end may reach the app.
    session.world.radio("found", "AA:BB:CC:DD:EE:02", "Bar", "le")
    session.world.radio("finish")
    assertEquals(emptyList<String>(), events("EVENT_DEVICE_FOUND") + events("EVENT_DEVICE_DISCOVER_DONE"))
  }

  @Test
  fun newScanIgnoresTheLateFinishOfTheScanItCancelled() {
    session.world.radio("on")
    repeat(2) { call("DorlaVex", "scanBluetoothDevices") }
    // Unlike finish, late-finish leaves discovery running, so the second scan must ignore it and
    // keep collecting devices.
    session.world.radio("late-finish")
    session.world.radio("found", "AA:BB:CC:DD:EE:02", "Bar", "le")
    assertEquals(emptyList<String>(), events("EVENT_DEVICE_DISCOVER_DONE"))
    session.world.radio("finish")
    assertEquals(1, events("EVENT_DEVICE_FOUND").size)
    assertTrue(events("EVENT_DEVICE_DISCOVER_DONE").single().contains("Bar"))
  }

  @Test
  fun deviceFoundWithoutConnectPermissionLeavesTheScanRunning() {
    session.world.radio("on")
    call("DorlaVex", "scanBluetoothDevices")
    // World's devices enforce permissions, so reading the found device now fails; the scan must
    // still end with its summary.
    session.world.deny(android.Manifest.permission.BLUETOOTH_CONNECT)
    session.world.radio("found", "AA:BB:CC:DD:EE:02", "Bar", "le")
    session.world.radio("finish")
    assertEquals(1, events("EVENT_DEVICE_DISCOVER_DONE").size)
  }

  @Test
  fun stateAndStateEventsWhileListened() {
    assertEquals("BluetoothStateManager.getState resolved \"PoweredOff\"", call("BluetoothStateManager", "getState"))
    call("BluetoothStateManager", "addListener", "BluetoothStateChanged")
    // With two listeners, the first removeListeners(1) leaves one, so "off" is still emitted; the
    // second leaves none, so the last "on" is not.
    call("BluetoothStateManager", "addListener", "BluetoothStateChanged")
    session.world.radio("on")
    assertEquals("BluetoothStateManager.getState resolved \"PoweredOn\"", call("BluetoothStateManager", "getState"))
    call("BluetoothStateManager", "removeListeners", 1.0)
    session.world.radio("off")
    call("BluetoothStateManager", "removeListeners", 1.0)
    session.world.radio("on")
    assertEquals(listOf("event BluetoothStateChanged \"PoweredOn\"", "event BluetoothStateChanged \"PoweredOff\""), events("BluetoothStateChanged"))
  }

  @Test
  fun enableRequestAnsweredOkCancelledOrNotNeeded() {
    // answerUser replies to the enable request with RESULT_CANCELED. With "ok" it turns the radio
    // on before sending RESULT_OK, so the third call finds the radio on and resolves at once.
    session.answer = "cancel"
    assertEquals(
      "BluetoothStateManager.requestToEnable rejected ERROR_CANCELLED The user canceled the action.",
      call("BluetoothStateManager", "requestToEnable"),
    )
    session.answer = "ok"
    assertEquals("BluetoothStateManager.requestToEnable resolved null", call("BluetoothStateManager", "requestToEnable"))
    assertEquals(
      "BluetoothStateManager.requestToEnable resolved \"Bluetooth is already enabled\"",
      call("BluetoothStateManager", "requestToEnable"),
    )
  }

  @Test
  fun withoutAnAdapterEveryJobSaysSo() {
    // Only the scan emits an event; getState and requestToEnable add nothing to session.events.
    session.world.radio("none")
    assertEquals("BluetoothStateManager.getState resolved \"Unsupported\"", call("BluetoothStateManager", "getState"))
    assertTrue(call("BluetoothStateManager", "requestToEnable").startsWith("BluetoothStateManager.requestToEnable rejected ERROR_NO_ADAPTER"))
    assertEquals(
      "DorlaVex.scanBluetoothDevices resolved {\"error\":\"Bluetooth not supported\",\"success\":false}",
      call("DorlaVex", "scanBluetoothDevices"),
    )
    assertEquals(listOf("event EVENT_BLUETOOTH_NOT_SUPPORT null"), session.events)
  }
}
