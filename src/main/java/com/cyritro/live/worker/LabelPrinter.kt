/*
 * Printer side of the claim loop: a readiness check, then printing one task.
 */
package com.cyritro.live.worker

import com.cyritro.live.protocol.LabelTask
import com.cyritro.live.protocol.ProtocolException

interface LabelPrinter {
    fun isReady(): Boolean

    @Throws(ProtocolException::class)
    fun print(task: LabelTask): PrintAttempt
}
