/*
 * Sends byte payloads to printers identified by an address string, and converts image files to
 * raster bytes first when printing images. printImage maps alignment and defaults, builds the
 * raster, and passes it to printRaw. printRaw locks a per-address mutex, then reuses a live kept
 * connection or opens a new one with retries under a timeout. It sends the data, waits a drain
 * delay, and then either stores the entry in activeConnections or waits and closes it. A coroutine
 * started at construction closes entries unused for 30 seconds; disconnect and cleanup close kept
 * connections on demand, and failures come back as a PrintResult carrying a PrintError.
 */
package com.dorlavex.printing

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * PrintingModule - Quản lý kết nối và in ấn
 * 
 * Luồng hoạt động:
 * 1. printRaw/printImage -> Kiểm tra connection tồn tại và còn sống
 * 2. Nếu chưa có -> Tạo mới và connect
 * 3. Sau khi gửi xong:
 *    - keepAlive=true: GIỮ connection mở để sử dụng lần sau
 *    - keepAlive=false: Đợi close delay tối ưu rồi ĐÓNG connection
 * 4. Connection giữ mở đóng khi JS gọi disconnect(), khi cleanup(), hoặc khi idle quá lâu
 */
class PrintingModule(private val context: Context? = null) {

    companion object {
        private const val TAG = "PrintingModule"
        /**
         * MAX_RETRIES and RETRY_DELAY_MS go to connectWithRetry, and the whole retry sequence is
         * also bounded by the caller's timeoutMs.
         */
        private const val MAX_RETRIES = 2
        private const val RETRY_DELAY_MS = 500L
        /**
         * This timeout only bounds connecting; sending and the drain and close delays are not
         * limited by it.
         */
        private const val DEFAULT_TIMEOUT_MS = 10_000L
        
        // Giữ connection tối đa 30 giây không dùng thì đóng
        private const val CONNECTION_IDLE_TIME_MS = 30_000L
    }

    // Connection entry với metadata
    private data class ConnectionEntry(
        val connection: PrintConnection,
        var lastUsed: Long = System.currentTimeMillis()
    )

    // Quản lý connections đang mở (không đóng ngay)
    private val activeConnections = ConcurrentHashMap<String, ConnectionEntry>()
    
    // Mutex cho mỗi address
    private val sendMutexes = ConcurrentHashMap<String, Mutex>()
    
    // Job dọn dẹp connection idle
    private val cleanupJob = GlobalScope.launch {
        /**
         * The loop only stops when cleanup() cancels the job, which interrupts the pending delay.
         */
        while (isActive) {
            delay(10_000) // Check mỗi 10 giây
            cleanupIdleConnections()
        }
    }

    /**
     * In raw data
     */
    suspend fun printRaw(
        address: String,
        data: ByteArray,
        keepAlive: Boolean = false,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): PrintResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "[Native:Android] printRaw START: addr=$address, size=${data.size}b, keepAlive=$keepAlive")

        // One print at a time per address, from taking the connection until it is kept or closed.
        val sendMutex = sendMutexes.getOrPut(address) { Mutex() }
        // The lock is held across connecting, sending and both delays, so a second print to the
        // same address waits until the first has kept or closed the connection; prints to
        // different addresses run concurrently.
        sendMutex.lock()
        try {
            // Lấy hoặc tạo connection
            val entry = getOrCreateConnection(address, timeoutMs)
                ?: run {
                    // Returning from the withContext lambda still runs the finally block, so the
                    // mutex is released on this path too.
                    Log.e(TAG, "[Native:Android] printRaw FAILED: Cannot connect after $MAX_RETRIES retries")
                    return@withContext PrintResult(
                        success = false,
                        error = PrintError.connectionFailed(
                            address,
                            "Connection failed after $MAX_RETRIES retries",
                            ErrorStep.CONNECT
                        )
                    )
                }

            // Gửi data
            try {
                // The entry may be a connection kept by an earlier keepAlive call, so lastUsed is
                // refreshed here to hold off the idle sweep.
                entry.connection.send(data)
                entry.lastUsed = System.currentTimeMillis()
                Log.d(TAG, "[Native:Android] printRaw SUCCESS: ${data.size} bytes sent")

                // Optimal drain delay based on data size
                val drainDelay = entry.connection.getOptimalDrainDelay(data.size)
                // The connection computes the delay from the payload size, and the wait keeps the
                // connection open so the printer can take the buffered bytes before a close or the
                // next job.
                if (drainDelay > 0) {
                    Log.d(TAG, "[Native:Android] printRaw DRAIN: delaying ${drainDelay}ms for ${data.size} bytes")
                    delay(drainDelay)
                }

                // Đóng hoặc giữ connection
                if (keepAlive) {
                    // Storing the entry is what makes it reusable by the next call for this
                    // address; for a reused entry this just overwrites it with itself.
                    activeConnections[address] = entry
                } else {
                    // Optimal close delay
                    val closeDelay = entry.connection.getOptimalCloseDelay()
                    if (closeDelay > 0) {
                        Log.d(TAG, "[Native:Android] printRaw CLOSE: delaying ${closeDelay}ms before closing")
                        delay(closeDelay)
                    }
                    // Removing it also drops an entry stored by an earlier keepAlive call, so a
                    // keepAlive=false print ends reuse of that connection.
                    activeConnections.remove(address)
                    entry.connection.close()
                }

                PrintResult(true)
            } catch (e: Exception) {
                // Gửi lỗi -> đóng connection
                activeConnections.remove(address)
                // A failed send closes and forgets the connection, so the next call for this
                // address opens a fresh one.
                entry.connection.close()
                Log.e(TAG, "[Native:Android] printRaw SEND ERROR: ${e.message}", e)
                PrintResult(
                    success = false,
                    error = PrintError.fromException(e, address, ErrorStep.SEND)
                )
            }
        } catch (e: PrintError) {
            // This catch handles errors raised outside the send block, such as from checking or
            // closing a stale kept connection, or from the close after a failed send.
            Log.e(TAG, "[Native:Android] printRaw ERROR: ${e.message}", e)
            PrintResult(success = false, error = e)
        } catch (e: Exception) {
            Log.e(TAG, "[Native:Android] printRaw UNEXPECTED: ${e.message}", e)
            PrintResult(
                success = false,
                error = PrintError.fromException(e, address)
            )
        } finally {
            // Unlocking in finally releases the address on every path, including early returns and
            // errors.
            sendMutex.unlock()
        }
    }

    /**
     * In image - convert sang raster và gửi
     */
    suspend fun printImage(
        address: String,
        imagePath: String,
        widthPx: Int = 384,
        paperWidthMm: Int? = null,
        keepAlive: Boolean = false,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        isCutPaper: Boolean = false,
        marginMm: Double = 0.0,
        align: Int = 0
    ): PrintResult = withContext(Dispatchers.IO) {
        Log.d(TAG, "[Native:Android] printImage START: path=$imagePath, width=${widthPx}px, paperWidth=${paperWidthMm}mm, margin=${marginMm}mm, align=$align")

        try {
            // Convert image -> raster
            val alignStr = when (align) {
                1 -> "center"
                2 -> "right"
                else -> "left"
            }
            
            // A null paper width becomes 80 mm, and the margin is truncated to whole millimetres,
            // so 2.7 becomes 2.
            val rasterData = ZywellImageProcessor.processImageFile(
                imagePath,
                widthPx,
                paperWidthMm ?: 80,
                isCutPaper,
                alignStr,
                marginMm.toInt()
            )
            
            // An empty raster fails the call before any connection is opened or locked.
            if (rasterData.isEmpty()) {
                Log.e(TAG, "[Native:Android] printImage FAILED: Empty raster data")
                return@withContext PrintResult(
                    success = false,
                    error = PrintError(
                        PrintErrorCode.IMAGE_DECODE_ERROR,
                        "Failed to process image"
                    )
                )
            }

            // printRaw does its own locking and reports connect and send failures in its own
            // PrintResult, so the catches below only see image-processing errors.
            Log.d(TAG, "[Native:Android] printImage PROCESSED: ${rasterData.size} bytes ready")

            // Gửi raw data
            printRaw(address, rasterData, keepAlive, timeoutMs)
        } catch (e: PrintError) {
            Log.e(TAG, "[Native:Android] printImage ERROR: ${e.message}", e)
            PrintResult(success = false, error = e)
        } catch (e: Exception) {
            Log.e(TAG, "[Native:Android] printImage EXCEPTION: ${e.message}", e)
            // Processing errors are tagged with the SEND step even though nothing was sent yet.
            PrintResult(
                success = false,
                error = PrintError.fromException(e, address, ErrorStep.SEND)
            )
        }
    }

    /**
     * Lấy connection đang mở hoặc tạo mới
     */
    private suspend fun getOrCreateConnection(
        address: String,
        timeoutMs: Long
    ): ConnectionEntry? = withContext(Dispatchers.IO) {
        // Check existing connection
        val existing = activeConnections[address]
        if (existing != null) {
            // Only entries stored by a keepAlive print are found here; a dead one is dropped and
            // closed, and the code falls through to opening a new one.
            if (existing.connection.isAlive()) {
                // Still alive, reuse
                Log.d(TAG, "[Native:Android] getConnection: Reusing existing for $address")
                existing.lastUsed = System.currentTimeMillis()
                return@withContext existing
            } else {
                // Dead, remove
                Log.d(TAG, "[Native:Android] getConnection: Removing dead connection")
                activeConnections.remove(address)
                existing.connection.close()
            }
        }

        // Create new
        Log.d(TAG, "[Native:Android] getConnection: Creating new for $address")
        try {
            val connection = PrintConnectionFactory.create(address, context)
            
            // withTimeoutOrNull yields null on timeout, so comparing with true treats both a
            // timeout and a false result as failure; with the default 10000 ms, retries that run
            // longer give null.
            val connected = withTimeoutOrNull(timeoutMs) {
                connection.connectWithRetry(MAX_RETRIES, RETRY_DELAY_MS)
            }

            if (connected == true) {
                Log.d(TAG, "[Native:Android] getConnection SUCCESS: Connected to $address")
                // The new entry is not put in activeConnections here; printRaw decides whether to
                // keep it after sending.
                ConnectionEntry(connection)
            } else {
                Log.e(TAG, "[Native:Android] getConnection FAILED: Cannot connect to $address")
                // The half-opened connection is closed on both failure and timeout.
                connection.close()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "[Native:Android] getConnection ERROR: ${e.message}", e)
            // Factory or connect exceptions become null, which printRaw reports as a failure after
            // MAX_RETRIES retries.
            null
        }
    }

    /**
     * Dọn dẹp connections idle quá lâu
     */
    private fun cleanupIdleConnections() {
        // With now = 100000 the cutoff is 70000: an entry last used at 65000 is closed, one at
        // 75000 is kept. Because the sweep runs every 10 seconds, an idle entry lives between 30
        // and about 40 seconds.
        val cutoff = System.currentTimeMillis() - CONNECTION_IDLE_TIME_MS

        // Returning true removes the entry from the concurrent map's entry view; a close error is
        // only logged and the entry is still removed.
        activeConnections.entries.removeIf { (address, entry) ->
            if (entry.lastUsed < cutoff) {
                Log.d(TAG, "[Native:Android] cleanup: Closing idle $address")
                try {
                    entry.connection.close()
                } catch (e: Exception) {
                    Log.w(TAG, "[Native:Android] cleanup: Error closing ${e.message}")
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Đóng connection (JS API gọi)
     */
    fun disconnect(address: String? = null) {
        // A null address closes every kept connection; a given address closes only that one, and
        // an unknown address does nothing.
        if (address == null) {
            // Close all
            Log.d(TAG, "[Native:Android] disconnect: Closing all connections")
            activeConnections.values.forEach { entry ->
                try {
                    entry.connection.close()
                } catch (e: Exception) {
                    Log.w(TAG, "[Native:Android] disconnect: Error ${e.message}")
                }
            }
            // Close errors are caught inside the loop, so one failing connection does not stop the
            // others from closing before the map is cleared.
            activeConnections.clear()
        } else {
            // Close specific
            activeConnections.remove(address)?.let { entry ->
                Log.d(TAG, "[Native:Android] disconnect: Closing $address")
                try {
                    entry.connection.close()
                } catch (e: Exception) {
                    Log.w(TAG, "[Native:Android] disconnect: Error ${e.message}")
                }
            }
        }
    }

    /**
     * Cleanup khi module destroy
     */
    fun cleanup() {
        // The sweep is cancelled first and never restarted, so connections kept by later prints
        // are not closed by idle time.
        cleanupJob.cancel()
        disconnect()
    }

    /**
     * Result type for printing operations
     */
    data class PrintResult(
        val success: Boolean,
        val error: PrintError? = null
    ) {
        /**
         * The success key is always written, while the error key appears only when an error is
         * present.
         */
        fun toWritableMap(): WritableMap {
            val map = Arguments.createMap()
            map.putBoolean("success", success)
            if (error != null) {
                map.putMap("error", error.toWritableMap())
            }
            return map
        }
    }
}
