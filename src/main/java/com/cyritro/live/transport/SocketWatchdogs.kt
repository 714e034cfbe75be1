package com.cyritro.live.transport

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bounds blocking socket work with a daemon watchdog thread. If the work does not finish in time,
 * the watchdog runs the given timeout action (e.g. closing the socket) to unblock it.
 */
object SocketWatchdogs {
    /**
     * Polling step; a timeout can fire up to about 25 ms late.
     */
    private const val TICK_MS = 25L

    /**
     * Runs [block] under a watchdog. If [block] fails after the watchdog fired, the failure is
     * reported as a [PrinterTransportError] with [timeoutCode].
     *
     * @param timeoutMs the deadline in milliseconds.
     * @param timeoutCode the error code used when the watchdog fired.
     * @param onTimeout called once when the deadline passes before [block] finishes.
     * @param block the blocking work.
     */
    @Throws(PrinterTransportError::class)
    fun <T> run(timeoutMs: Long, timeoutCode: String, onTimeout: () -> Unit, block: () -> T): T {
        val done = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        // The deadline is computed inside the thread, so it counts from when the watchdog starts
        // running.
        val watchdog = Thread {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done.get() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(TICK_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
            }
            // The compareAndSet races with the block's own done.set; whichever wins decides
            // whether onTimeout runs, so it runs at most once.
            if (!done.get() && done.compareAndSet(false, true)) {
                timedOut.set(true)
                // Timeout-action failures are swallowed so the watchdog thread never dies with an
                // exception.
                runCatching { onTimeout() }
            }
        }.apply {
            // Daemon, so a leftover watchdog never keeps the process alive.
            isDaemon = true
            name = "printer-watchdog"
            start()
        }
        try {
            // A value returned after the watchdog fired is still returned as a success.
            val value = block()
            done.set(true)
            watchdog.interrupt()
            return value
        } catch (e: Exception) {
            done.set(true)
            watchdog.interrupt()
            // Only Exceptions thrown after a timeout are recoded; otherwise the original is
            // rethrown unchanged.
            if (timedOut.get()) throw PrinterTransportError(timeoutCode, e)
            throw e
        } catch (e: Throwable) {
            done.set(true)
            watchdog.interrupt()
            throw e
        }
    }
}
