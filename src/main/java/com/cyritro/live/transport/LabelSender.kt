package com.cyritro.live.transport

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Sends one checked label job to a bonded printer: connect down the ladder, write, wait for the
 * drain, close. Each [SendStage] goes to [onStage]. A failure that looks like another app taking
 * the channel over is tried again, up to [CompanionTakeoverPolicy.MAX_ATTEMPTS] in all.
 */
class LabelSender(
    private val context: Context,
    private val device: BluetoothDevice,
    private val onStage: (SendStage) -> Unit = {},
) {
    data class Receipt(
        val bytesSent: Int,
        val rung: PrinterConnectRung,
        val attempts: List<PrinterConnectAttempt>,
    )

    @Throws(PrinterTransportError::class)
    fun send(job: ByteArray): Receipt {
        LabelJobFormat.validate(job)
        var attempt = 1
        while (true) {
            try {
                return sendOnce(job)
            } catch (e: PrinterTransportError) {
                if (!CompanionTakeoverPolicy.looksLikeTakeOver(e)) throw e
                if (attempt >= CompanionTakeoverPolicy.MAX_ATTEMPTS) {
                    if (CompanionAppProbe.warningKeys(context, device).isEmpty()) throw e
                    throw PrinterTransportError(PrinterErrorCodes.COMPANION_APP_TOOK_OVER, e, e.attempts)
                }
                attempt += 1
                onStage(SendStage.RETRYING)
                Thread.sleep(CompanionTakeoverPolicy.RETRY_DELAY_MS)
            }
        }
    }

    private fun sendOnce(job: ByteArray): Receipt {
        onStage(SendStage.CONNECTING)
        val connection = PrinterConnector(context, device).connect()
        try {
            onStage(SendStage.SENDING)
            connection.transport.write(job)
            onStage(SendStage.DRAINING)
            connection.transport.awaitDrain(DRAIN_TIMEOUT_MS)
        } finally {
            connection.transport.close()
        }
        return Receipt(job.size, connection.rung, connection.attempts)
    }

    private companion object {
        const val DRAIN_TIMEOUT_MS = 2_000L
    }
}
