/*
 * Pairs an optional label task with a retry delay in milliseconds.
 */
package com.cyritro.live.net

import com.cyritro.live.protocol.LabelTask

data class ClaimResult(val task: LabelTask?, val retryAfterMs: Long)
