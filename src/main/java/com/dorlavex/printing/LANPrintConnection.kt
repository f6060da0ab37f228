/*
 * Keeps one TCP socket to a network printer in the socket field, which every other method reads or
 * clears. connectWithRetry closes any old socket, opens a fresh one on each attempt and stores it
 * only once it is connected. send needs that stored socket, as checked through isAlive, and drops
 * it with close() when a write fails, so a new connectWithRetry is needed before sending again.
 * The two delay methods turn a payload size into a wait time and give no wait before closing.
 */
package com.dorlavex.printing

import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * LAN TCP Socket connection for network printing.
 * Uses java.net.Socket for TCP communication on port 9100 by default.
 */
class LANPrintConnection(
    private val host: String,
    private val port: Int = 9100
) : PrintConnection {
    companion object {
        private const val TAG = "LANPrintConnection"
        /**
         * Both values are in milliseconds: this one bounds connect(), and SOCKET_TIMEOUT becomes
         * soTimeout, which bounds blocking reads.
         */
        private const val CONNECTION_TIMEOUT = 5000 // 5 seconds
        private const val SOCKET_TIMEOUT = 5000 // 5 seconds
    }

    /**
     * Stays null until an attempt connects, and is set back to null by close().
     */
    private var socket: Socket? = null

    override fun isAlive(): Boolean {
        // The isClosed check is needed because Socket.isConnected stays true after a connected
        // socket is closed.
        return socket != null && socket?.isConnected == true && socket?.isClosed == false
    }

    /**
     * Establish TCP connection to the printer with retry logic.
     * Uses configurable retries with a fixed delay between attempts.
     */
    override suspend fun connectWithRetry(maxRetries: Int, delayMs: Long): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "[Native:Android] LANPrintConnection.connect - START: $host:$port with $maxRetries retries")

        // When maxRetries is zero or less, no attempt runs and the method returns false.
        repeat(maxRetries) { attempt ->
            try {
                // Always close previous socket before creating new one
                // This prevents resource leaks and ensures clean state
                socket?.close()
                socket = null

                // Create and configure a new socket
                val newSocket = Socket()
                newSocket.soTimeout = SOCKET_TIMEOUT
                newSocket.tcpNoDelay = true  // Disable Nagle algorithm for lower latency
                newSocket.reuseAddress = true  // Allow address reuse

                newSocket.connect(
                    InetSocketAddress(host, port),
                    CONNECTION_TIMEOUT
                )

                // Verify socket is actually connected
                if (newSocket.isConnected) {
                    socket = newSocket

                    Log.d(TAG, "[Native:Android] LANPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                    return@withContext true
                }
            } catch (e: UnknownHostException) {
                Log.e(TAG, "Unknown host: $host")
                // A host that cannot be resolved will not resolve on a retry, so this throws at
                // once.
                throw PrintError.invalidIpAddress("$host:$port")
            } catch (e: SocketTimeoutException) {
                Log.w(TAG, "Connection timeout on attempt ${attempt + 1}")
                // SocketTimeoutException is caught before IOException, and only the last attempt
                // turns it into an error.
                if (attempt == maxRetries - 1) {
                    throw PrintError.connectionTimeout(address, CONNECTION_TIMEOUT)
                }
                delay(delayMs)
            } catch (e: ConnectException) {
                Log.w(TAG, "Connection refused on attempt ${attempt + 1}: ${e.message}")
                // Only messages containing "refused" are retried. Any other ConnectException
                // throws networkUnreachable straight away.
                if (e.message?.contains("refused", ignoreCase = true) == true) {
                    if (attempt == maxRetries - 1) {
                        throw PrintError.connectionRefused(address)
                    }
                    delay(delayMs)
                } else {
                    throw PrintError.networkUnreachable(host)
                }
            } catch (e: IOException) {
                Log.w(TAG, "[Native:Android] LANPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                // Other IO failures never throw. After the last one the loop ends and the method
                // returns false.
                if (attempt < maxRetries - 1) {
                    delay(delayMs)
                }
            }
        }

        // Reached only when every attempt failed in the IOException branch or the socket reported
        // it was not connected.
        Log.e(TAG, "[Native:Android] LANPrintConnection.connect - ERROR: Failed after $maxRetries attempts")
        false
    }

    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            // Fails before any write if connectWithRetry has not succeeded or close() has already
            // run.
            if (!isAlive()) {
                throw IOException("Not connected to printer")
            }

            try {
                val outputStream: OutputStream = socket?.getOutputStream()
                    ?: throw IOException("Output stream not available")

                outputStream.write(data)
                outputStream.flush()

                Log.d(TAG, "[Native:Android] LANPrintConnection.send - SUCCESS: ${data.size} bytes to $host:$port")
            } catch (e: IOException) {
                // Closing here makes isAlive false, so the caller has to reconnect.
                close()
                throw PrintError.sendFailed(address, e.message)
            }
        }
    }

    override fun close() {
        try {
            socket?.close()
            Log.d(TAG, "[Native:Android] LANPrintConnection.close - SUCCESS: Connection closed to $host:$port")
        } catch (e: Exception) {
            Log.w(TAG, "[Native:Android] LANPrintConnection.close - WARN: Error closing socket: ${e.message}")
        } finally {
            // Runs even when close throws, so the socket is always dropped.
            socket = null
        }
    }

    override val address: String
        get() = "lan:$host:$port"

    /**
     * Drain delay estimated from data size, clamped between 100ms and 3000ms for large prints.
     */
    override fun getOptimalDrainDelay(dataSize: Int): Long {
        // Large payloads use integer division first. For 36000 bytes: 36000/360=100,
        // 100*1000/230=434, 434*1.2=520.8, which gives 520 ms. For 2048 bytes the same steps give
        // 25, which is raised to the 100 ms floor.
        return when {
            dataSize < 512 -> 0L
            dataSize < 2048 -> 20L
            else -> ((dataSize / 360 * 1000 / 230).toLong() * 1.2).toLong()
                .coerceAtLeast(100L)
                .coerceAtMost(3000L)
        }
    }

    override fun getOptimalCloseDelay(): Long {
        // Overrides the interface default of 50 ms with no wait at all.
        return 0L
    }
}
