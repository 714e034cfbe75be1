package com.cyritro.live.transport

/** A connect/channel failure, carrying a stable [code]. */
class PrinterTransportError(
    val code: String,
    cause: Throwable? = null,
    /** The walked rungs, when the failure came out of [PrinterConnector.connect]. */
    val attempts: List<PrinterConnectAttempt> = emptyList(),
) : Exception(code, cause)
