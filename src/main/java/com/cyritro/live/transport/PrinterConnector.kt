/*
 * Opens a link to one paired Bluetooth printer by trying each rung from
 * PrinterConnectLadder.plan() in order, building a fresh BluetoothSppTransport for each with the
 * shared connect timeout. Each rung's outcome and elapsed time is appended to one list. A failed
 * transport is closed before the next rung starts.
 */
package com.cyritro.live.transport

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Walks [PrinterConnectLadder]: each rung is tried once and the first rung whose transport
 * connects wins. Every [PrinterConnectAttempt] is recorded, either in the returned
 * [Connection] or in the final [PrinterTransportError].
 */
class PrinterConnector(
    private val context: Context,
    private val device: BluetoothDevice,
    private val connectTimeoutMs: Long = 12_000,
) {

    /**
     * The transport inside a Connection is left open, so closing it falls to the caller.
     */
    data class Connection(
        val transport: PrinterTransport,
        val rung: PrinterConnectRung,
        val attempts: List<PrinterConnectAttempt>,
    )

    @Throws(PrinterTransportError::class)
    fun connect(): Connection {
        /**
         * Pairing is checked before any rung, so an unpaired device fails with NOT_PAIRED and an
         * empty attempts list.
         */
        if (!BluetoothSppTransport.isPaired(device)) {
            throw PrinterTransportError(PrinterErrorCodes.NOT_PAIRED)
        }

        val rungs = PrinterConnectLadder.plan()
        val attempts = ArrayList<PrinterConnectAttempt>()
        var lastError: PrinterTransportError? = null

        for (rung in rungs) {
            val started = System.currentTimeMillis()
            // A new transport per rung means a socket from a failed rung is never reused.
            val transport = create(rung)
            try {
                transport.connect()
                attempts += PrinterConnectAttempt(
                    rung = rung,
                    ok = true,
                    code = null,
                    detail = null,
                    elapsedMs = System.currentTimeMillis() - started,
                )
                // toList() hands back a snapshot of the attempts, so the caller never sees the
                // working list.
                return Connection(transport, rung, attempts.toList())
            } catch (e: PrinterTransportError) {
                lastError = e
                // detail prefers the underlying cause's message, falling back to the error's own
                // message, which is its code.
                attempts += PrinterConnectAttempt(
                    rung = rung,
                    ok = false,
                    code = e.code,
                    detail = e.cause?.message ?: e.message,
                    elapsedMs = System.currentTimeMillis() - started,
                )
                // Close failures are swallowed so they neither mask the connect error nor stop the
                // ladder.
                runCatching { transport.close() }
            } catch (e: Exception) {
                // Any other exception is wrapped under the rung's own code, so every failure still
                // carries a stable code.
                lastError = PrinterTransportError(rung.code, e)
                attempts += PrinterConnectAttempt(
                    rung = rung,
                    ok = false,
                    code = rung.code,
                    detail = e.message,
                    elapsedMs = System.currentTimeMillis() - started,
                )
                runCatching { transport.close() }
            }
        }

        /**
         * If plan() yields no rungs, this throws with a null cause and an empty attempts list.
         */
        throw PrinterTransportError(
            code = PrinterErrorCodes.ALL_RUNGS_FAILED,
            cause = lastError,
            attempts = attempts.toList(),
        )
    }

    private fun create(rung: PrinterConnectRung): PrinterTransport =
        BluetoothSppTransport(context, device, rung, connectTimeoutMs)
}
