/*
 * Result of one print. Its outcome, size, timing, channel and detail feed the published status.
 */
package com.cyritro.live.worker

import com.cyritro.live.net.PrintOutcome

data class PrintAttempt(
    val outcome: PrintOutcome,
    val bytes: Int,
    val elapsedMs: Long,
    val channel: String?,
    val detail: String?,
    val replayed: Boolean = false,
)
