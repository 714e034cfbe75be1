/*
 * Holds the latest loop status and its listeners for the whole process. publish stores the value,
 * then calls each listener and swallows its exceptions. addListener replays the current status to
 * the new listener.
 */
package com.cyritro.live.worker

import java.util.concurrent.CopyOnWriteArrayList

object LabelPrintRuntime {
    @Volatile
    var status: ClaimLoopStatus = ClaimLoopStatus(ClaimLoopState.STOPPED)
        private set

    private val listeners = CopyOnWriteArrayList<(ClaimLoopStatus) -> Unit>()

    fun publish(value: ClaimLoopStatus) {
        status = value
        listeners.forEach { runCatching { it(value) } }
    }

    fun addListener(listener: (ClaimLoopStatus) -> Unit) {
        listeners += listener
        listener(status)
    }

    fun removeListener(listener: (ClaimLoopStatus) -> Unit) {
        listeners -= listener
    }
}
