package com.symevia

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the world outside the app through Robolectric's shadows: the Bluetooth radio (the adapter
 * starts switched off) and the printers, which keep every byte they receive.
 */
class World(private val context: Context) {
  private val adapter: BluetoothAdapter? get() = BluetoothAdapter.getDefaultAdapter()
  private val printers = HashMap<String, Printer>()
  private val sockets = HashMap<String, BluetoothSocket>()

  class Printer {
    val received = ByteArrayOutputStream()
    /** One entry per connection the app made: whether it is still open. */
    val connections = CopyOnWriteArrayList<() -> Boolean>()

    fun take(input: InputStream, open: () -> Boolean = { true }) {
      val reading = thread(isDaemon = true) { runCatching { input.copyTo(received, 64) } }
      connections.add { reading.isAlive && open() }
    }
  }

  init {
    adapter?.let { shadowOf(it).setState(BluetoothAdapter.STATE_OFF) }
    shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
  }

  /** The user takes a permission back from the app. */
  fun deny(permission: String) = shadowOf(context as Application).denyPermissions(permission)

  /**
   * A radio step: on, off, none, paired MAC NAME TYPE, found MAC NAME TYPE, finish (discovery
   * ends), or late-finish (the finish of a discovery the app cancelled arrives while another runs).
   */
  fun radio(vararg step: String) {
    val device = { device(step[1], step[2], step[3]) }
    when (val action = step[0]) {
      "on", "off" -> {
        val state = if (action == "on") BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
        shadowOf(adapter!!).setState(state)
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
      }
      "none" -> ShadowBluetoothAdapter.setIsBluetoothSupported(false)
      "paired" -> device().let {
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter!!).setBondedDevices(adapter!!.bondedDevices + it)
      }
      "found" -> context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()))
      "finish" -> {
        adapter!!.cancelDiscovery()
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
      }
      "late-finish" -> context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
      else -> throw IllegalArgumentException("unknown radio step $action")
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun device(mac: String, name: String, type: String): BluetoothDevice =
    adapter!!.getRemoteDevice(mac).also {
      shadowOf(it).setName(name)
      shadowOf(it).setType(listOf("", "classic", "le", "dual").indexOf(type))
      shadowOf(it).setShouldThrowSecurityExceptions(true)
    }

  /** A printer at the address accepts connections, a LAN one after it is busy for busyMs, and keeps what it receives. */
  fun printer(address: String, busyMs: Long = 0): Printer {
    val printer = Printer()
    printers[address] = printer
    val (type, id) = address.split(":", limit = 2)
    when (type) {
      "lan" -> {
        val listen = { ServerSocket(id.substringAfter(":").toInt(), 50, InetAddress.getByName(id.substringBefore(":"))) }
        val listening = if (busyMs == 0L) listen() else null
        thread(isDaemon = true) {
          Thread.sleep(busyMs)
          val server = listening ?: listen()
          while (true) printer.take(server.accept().getInputStream())
        }
      }
      "bt" -> offerSocket(address)
      "ble" -> shadowOf(adapter!!.getRemoteDevice(id)).setGattConnectionInterceptor { gatt -> acceptGatt(gatt, printer) }
      else -> throw IllegalArgumentException("unknown printer address $address")
    }
    return printer
  }

  /**
   * Robolectric shares one Serial Port Profile socket among all devices, and it stays closed once
   * closed: the Bluetooth printer offers a fresh one, and drains what the app writes to it.
   */
  private fun offerSocket(address: String) {
    ShadowBluetoothDevice.reset()
    val socket = adapter!!.getRemoteDevice(address.removePrefix("bt:")).createRfcommSocketToServiceRecord(SPP_UUID)
    printers.getValue(address).take(shadowOf(socket).outputStreamSink) { socket.isConnected }
    sockets[address] = socket
  }

  /** Before the app's next call: a Bluetooth printer whose socket the app closed accepts a new connection. */
  fun ready() = sockets.filterValues { ReflectionHelpers.getField<Any>(shadowOf(it), "state").toString() == "CLOSED" }.keys.forEach(::offerSocket)

  /**
   * Connects the app's GATT client to a printer that lists a settings service before its printer
   * service, each with one writable characteristic. It prints what reaches the printer
   * characteristic, and takes one write at a time: the next is refused until 100 ms later it
   * reports the last one written.
   */
  private fun acceptGatt(gatt: BluetoothGatt, printer: Printer) {
    printer.connections.add { !shadowOf(gatt).isClosed }
    val app = shadowOf(gatt).gattCallback
    shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
      override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        ReflectionHelpers.getField<MutableList<BluetoothGattService>>(shadowOf(gatt), "services").sortBy { it.uuid == BLE_SERVICE_UUID }
        app.onServicesDiscovered(gatt, status)
      }
      @Deprecated("Deprecated in Java")
      override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (characteristic.uuid == BLE_WRITE_UUID) printer.received.write(characteristic.value)
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        thread(isDaemon = true) {
          Thread.sleep(100)
          shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
          app.onCharacteristicWrite(gatt, characteristic, status)
        }
      }
    })
    for ((serviceUuid, characteristicUuid) in mapOf(BLE_SERVICE_UUID to BLE_WRITE_UUID, SETTINGS_UUID to SETTINGS_UUID)) {
      val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
      service.addCharacteristic(BluetoothGattCharacteristic(characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
      shadowOf(gatt).addDiscoverableService(service)
    }
    app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
  }

  /** What the printer at the address received, once it has stopped arriving. */
  fun received(address: String): ByteArray {
    val printer = printers.getValue(address)
    var size = -1
    while (size != printer.received.size()) {
      size = printer.received.size()
      Thread.sleep(200)
    }
    return printer.received.toByteArray()
  }

  fun printed(address: String): String {
    val bytes = received(address)
    val connections = printers.getValue(address).connections
    return "printer $address connections: ${connections.size}, open: ${connections.count { it() }}\nprinter $address received ${hex(bytes)}"
  }

  companion object {
    /** A PNG file of the given size, black on the left half and white (or the given colour) on the right. */
    fun halfBlackPng(width: Int, height: Int, right: Int = Color.WHITE): String {
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(right)
      for (x in 0 until width / 2) for (y in 0 until height) bitmap.setPixel(x, y, Color.BLACK)
      val file = File.createTempFile("image", ".png", RuntimeEnvironment.getApplication().cacheDir)
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      return file.path
    }

    fun hex(bytes: ByteArray) = "${bytes.size} bytes: " + bytes.joinToString("") { "%02x".format(it) }

    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    val BLE_SERVICE_UUID: UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
    val BLE_WRITE_UUID: UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
    val SETTINGS_UUID: UUID = UUID.fromString("0000A000-0000-1000-8000-00805F9B34FB")
  }
}
