package com.cyritro.live.transport

import java.io.IOException

/** The wire to a printer. */
interface PrinterTransport {
    /** Synchronous; throws [PrinterTransportError] on failure. */
    @Throws(PrinterTransportError::class, IOException::class)
    fun connect()

    /**
     * Called after a failed connect as well.
     */
    fun close()

    /**
     * Callers wait for the written bytes with awaitDrain.
     */
    fun write(bytes: ByteArray)

    /** Waits until queued bytes have been handed off, bounded by [millis]. */
    fun awaitDrain(millis: Long)

    /** Label of the transport actually used. */
    val label: String
}
