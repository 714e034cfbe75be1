package com.cyritro.live.transport

/** One rung tried by [PrinterConnector]: whether it connected, else its code and detail. */
data class PrinterConnectAttempt(
    val rung: PrinterConnectRung,
    val ok: Boolean,
    val code: String?,
    val detail: String?,
    val elapsedMs: Long,
)
