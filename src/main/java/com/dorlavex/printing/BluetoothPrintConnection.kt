package com.dorlavex.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Gerencia conexão Bluetooth Classic com a impressora via Serial Port Profile (SPP).
 *
 * - Suporta impressoras BT Classic (maioria das térmicas ESC/POS)
 */
class BluetoothPrintConnection(private val macAddress: String) : PrintConnection {
  companion object {
    private const val TAG = "BluetoothPrintConn"

    /** UUID do serviço SPP (Serial Port Profile) */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Tamanho do chunk em bytes */
    private const val CHUNK_SIZE_BYTES = 512

    /** Delay em ms usado para dados pequenos */
    private const val CHUNK_DELAY_MS = 35L
  }

  private var socket: BluetoothSocket? = null

  override val address: String get() = macAddress

  /** Tempo de espera antes de fechar a conexão Bluetooth */
  override fun getOptimalCloseDelay(): Long = 100L

  override fun isAlive(): Boolean {
    return socket?.isConnected == true
  }

  /**
   * Conecta com retry automático.
   * Retorna true se conectou, false após esgotar tentativas.
   * Lança PrintError.bluetoothDisabled() ou PrintError.bluetoothPermission() para erros irrecuperáveis.
   */
  override suspend fun connectWithRetry(maxRetries: Int, delayMs: Long): Boolean = withContext(Dispatchers.IO) {
    Log.d(
        TAG,
        "[Native:Android] BluetoothPrintConnection.connect - START: $address with $maxRetries retries")

    for (attempt in 0 until maxRetries) {
      try {
        // Fecha socket anterior se existir
        socket?.close()
        socket = null

        val adapter =
            BluetoothAdapter.getDefaultAdapter()
                ?: throw PrintError(
                    errorCode = PrintErrorCode.BLUETOOTH_NOT_SUPPORTED,
                    message = "Bluetooth not supported")

        if (!adapter.isEnabled) {
          throw PrintError.bluetoothDisabled()
        }

        val device = adapter.getRemoteDevice(address)
        adapter.cancelDiscovery()

        // Cria socket SPP (Serial Port Profile)
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        socket?.connect()

        if (socket?.isConnected == true) {
          Log.d(TAG, "[Native:Android] BluetoothPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
          return@withContext true
        }
      } catch (e: SecurityException) {
        Log.e(TAG, "[Native:Android] BluetoothPrintConnection.connect - ERROR: Security exception: ${e.message}")
        // Sem permissão - não adianta retentar
        throw PrintError.bluetoothPermission()
      } catch (e: IOException) {
        Log.w(
            TAG,
            "[Native:Android] BluetoothPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")

        // Após a primeira tentativa falhar, tenta o socket inseguro (fallback)
        if (attempt == 0) {
          try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val device = adapter.getRemoteDevice(address)
            val method =
                device.javaClass.getMethod(
                    "createInsecureRfcommSocketToServiceRecord", UUID::class.java)
            socket?.close()
            socket = method.invoke(device, SPP_UUID) as BluetoothSocket
            socket?.connect()

            if (socket?.isConnected == true) {
              Log.d(TAG, "[Native:Android] BluetoothPrintConnection.connect - SUCCESS: Connected with fallback method")
              return@withContext true
            }
          } catch (e2: Exception) {
            Log.w(TAG, "Fallback also failed: ${e2.message}")
          }
        }

        if (attempt < maxRetries - 1) {
          delay(delayMs)
        }
      }
    }

    Log.e(
        TAG,
        "[Native:Android] BluetoothPrintConnection.connect - ERROR: Failed after $maxRetries attempts")
    return@withContext false
  }

  /**
   * Envia os bytes para a impressora pelo socket. Executa no dispatcher de IO sem bloquear a
   * coroutine chamadora.
   */
  override suspend fun send(data: ByteArray): Unit = withContext(Dispatchers.IO) {
    if (!isAlive()) {
      throw IOException("Not connected to printer")
    }

    try {
      val outputStream = socket?.outputStream ?: throw IOException("Output stream not available")
      val startTime = System.currentTimeMillis()

      outputStream.write(data)
      outputStream.flush()
      val duration = System.currentTimeMillis() - startTime
      Log.d(TAG, "[Native:Android] BluetoothPrintConnection.send - SUCCESS: ${data.size} bytes to $macAddress in ${duration}ms")
    } catch (e: IOException) {
      // Conexão morta, fecha o socket
      close()
      throw PrintError.sendFailed(address, e.message)
    }
  }

  /** Fecha o socket Bluetooth de forma segura. */
  override fun close() {
    try {
      socket?.close()
      Log.d(TAG, "[Native:Android] BluetoothPrintConnection.close - SUCCESS: Connection closed to $macAddress")
    } catch (e: Exception) {
      Log.w(TAG, "[Native:Android] BluetoothPrintConnection.close - WARN: Error closing socket: ${e.message}")
    } finally {
      socket = null
    }
  }

  /**
   * Bluetooth tem baixa largura de banda: espera proporcional ao tamanho dos dados. Fórmula:
   * (dataSize / 360 * 1000 / 100) * 1.2, limitada entre 200 e 5000 ms.
   */
  override fun getOptimalDrainDelay(dataSize: Int): Long {
    if (dataSize < 512) return 0L
    if (dataSize < 2048) return CHUNK_DELAY_MS

    val bytesPerMs = 360L
    val calculatedMs = (dataSize / bytesPerMs * 1000 / 100)
    return (calculatedMs * 1.2).toLong().coerceAtLeast(200L).coerceAtMost(5000L)
  }
}
