package com.dorlavex.printing

import java.io.IOException

interface PrintConnection {
    /**
     * The defaults of 2 attempts 500 ms apart apply when callers omit them. The delay methods
     * below are fallbacks that implementations may override.
     */
    suspend fun connectWithRetry(maxRetries: Int = 2, delayMs: Long = 500): Boolean
    fun isAlive(): Boolean
    @Throws(IOException::class, PrintError::class)
    suspend fun send(data: ByteArray)
    fun close()
    val address: String

    /**
     * Calculate optimal buffer drain delay based on data size and connection type.
     * Smaller data = shorter delay, larger data = longer delay.
     */
    fun getOptimalDrainDelay(dataSize: Int): Long {
        return when {
            dataSize < 1024 -> 0L      // No delay for small prints
            dataSize < 8192 -> 50L     // 50ms for medium prints
            else -> 150L               // 150ms for large prints
        }
    }

    /**
     * Get optimal close delay based on connection type.
     */
    fun getOptimalCloseDelay(): Long {
        return 50L
    }
}
