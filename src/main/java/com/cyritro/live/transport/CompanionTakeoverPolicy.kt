/*
 * Treats a transport error as a likely takeover of the channel only when its code is write-failed,
 * write-timeout or not-connected. MAX_ATTEMPTS and RETRY_DELAY_MS are constants for callers that
 * run the retry loop.
 */
package com.cyritro.live.transport

/**
 * 判断传输错误是否像通道被其他应用接管，以决定是否重试。
 * 最多尝试 2 次，间隔 900ms。
 */
object CompanionTakeoverPolicy {
    const val MAX_ATTEMPTS = 2
    const val RETRY_DELAY_MS = 900L

    /** 视为通道丢失的错误码。 */
    private val CHANNEL_LOST_CODES = setOf(
        PrinterErrorCodes.WRITE_FAILED,
        PrinterErrorCodes.WRITE_TIMEOUT,
        PrinterErrorCodes.NOT_CONNECTED,
    )

    fun looksLikeTakeOver(error: PrinterTransportError): Boolean = error.code in CHANNEL_LOST_CODES
}
