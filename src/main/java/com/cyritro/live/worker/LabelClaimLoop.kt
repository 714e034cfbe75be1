/*
 * Runs one pass of the label cycle per call to step: it checks pairing and printer readiness,
 * claims a task, prints it, acknowledges the outcome, and returns how long the caller should wait
 * before calling again. Each return path publishes a ClaimLoopStatus, storing it in status and
 * passing it to onStatus. Failures raise a counter that drives exponential backoff with jitter,
 * and a successful claim resets it. The counter and sentCount persist across calls, so one
 * instance tracks one loop.
 */
package com.cyritro.live.worker

import com.cyritro.live.net.ApiException
import com.cyritro.live.net.LabelAcknowledgement
import com.cyritro.live.net.PrintOutcome
import com.cyritro.live.protocol.ProtocolException

class LabelClaimLoop(
    private val gateway: LabelGateway,
    private val printer: LabelPrinter,
    private val onStatus: (ClaimLoopStatus) -> Unit = {},
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val random: () -> Double = { Math.random() },
    private val unpairedDelayMs: Long = UNPAIRED_DELAY_MS,
    private val printerWaitDelayMs: Long = PRINTER_WAIT_DELAY_MS,
    private val idleFloorMs: Long = IDLE_FLOOR_MS,
    private val afterResultMs: Long = AFTER_RESULT_MS,
    private val unknownDelayMs: Long = UNKNOWN_DELAY_MS,
    private val maxBackoffMs: Long = MAX_BACKOFF_MS,
) {
    // Counts failures since the last successful claim. backoffDelay increments it, and it is reset
    // only at the line after the claim succeeds.
    private var consecutiveFailures = 0
    // Counts SPOOL_ACCEPTED outcomes only, and every published status carries it.
    private var sentCount = 0

    var status: ClaimLoopStatus = ClaimLoopStatus(ClaimLoopState.STOPPED)
        private set

    fun step(): Long {
        if (!gateway.isPaired()) return publish(ClaimLoopState.UNPAIRED, delayMs = unpairedDelayMs)
        if (!printer.isReady()) return publish(ClaimLoopState.NO_PRINTER, delayMs = printerWaitDelayMs)

        // Taken before the claim, so statuses from this pass carry the time the check started, not
        // when it finished.
        val checkStartedMs = nowMs()
        val claim = try {
            gateway.claim()
        } catch (_: NotPairedException) {
            return publish(ClaimLoopState.UNPAIRED, delayMs = unpairedDelayMs)
        } catch (error: ApiException) {
            // A 401 is treated as lost pairing. It uses the fixed unpaired delay, not backoff, and
            // leaves the failure counter unchanged.
            return if (error.status == 401) publish(
                ClaimLoopState.UNPAIRED,
                detail = error.code,
                delayMs = unpairedDelayMs,
            ) else failure(error.code)
        } catch (error: ProtocolException) {
            // Protocol errors get their own state but still back off like other failures.
            return publish(ClaimLoopState.CHECK_FAILED, detail = error.code, delayMs = backoffDelay())
        } catch (error: Exception) {
            return failure(error.javaClass.simpleName)
        }
        // Because this reset comes before printing, a print or acknowledge failure right after a
        // claim backs off from the first step, 2000 ms plus jitter.
        consecutiveFailures = 0
        // No task means idle. With defaults, a retryAfterMs of 0 waits 2000 ms and a retryAfterMs
        // of 7000 waits 7000 ms.
        val task = claim.task ?: return publish(
            ClaimLoopState.WAITING,
            delayMs = maxOf(idleFloorMs, claim.retryAfterMs, MIN_DELAY_MS),
            atMs = checkStartedMs,
        )

        // Published before printing so listeners see progress. Its returned delay is discarded.
        publish(ClaimLoopState.PRINTING, delayMs = MIN_DELAY_MS, atMs = checkStartedMs, labelType = task.labelType)
        val attempt = try {
            printer.print(task)
        } catch (error: Exception) {
            return failure(error.code())
        }
        try {
            // Every outcome is acknowledged, including failures. If this throws, the attempt's
            // result is never published and sentCount is not incremented.
            gateway.acknowledge(LabelAcknowledgement.forTask(task, attempt.outcome))
        } catch (error: Exception) {
            return failure(error.code())
        }
        val delayMs = when (attempt.outcome) {
            PrintOutcome.SPOOL_ACCEPTED -> {
                sentCount += 1
                afterResultMs
            }
            PrintOutcome.UNKNOWN_AFTER_SPOOL -> unknownDelayMs
            PrintOutcome.FAILED_BEFORE_SPOOL -> afterResultMs
        }
        val state = when (attempt.outcome) {
            PrintOutcome.SPOOL_ACCEPTED -> ClaimLoopState.SENT
            PrintOutcome.UNKNOWN_AFTER_SPOOL -> ClaimLoopState.UNKNOWN
            PrintOutcome.FAILED_BEFORE_SPOOL -> ClaimLoopState.FAILED
        }
        return publish(
            state = state,
            detail = attempt.detail,
            delayMs = delayMs,
            atMs = checkStartedMs,
            attempt = attempt,
            labelType = task.labelType,
        )
    }

    private fun failure(code: String): Long = publish(ClaimLoopState.ERROR, detail = code, delayMs = backoffDelay())

    // Exponential backoff per consecutive failure, plus a capped random jitter.
    private fun backoffDelay(): Long {
        consecutiveFailures += 1
        // With defaults, failures 1, 2 and 3 give 2000, 4000 and 8000 ms. From the sixth failure
        // on, 64000 exceeds the cap, so the result stays at 60000.
        val exponential = minOf(maxBackoffMs, BASE_BACKOFF_MS shl minOf(consecutiveFailures - 1, 6))
        // A quarter of the base, capped: 2000 gives 500 ms of jitter range, and 4000 or more gives
        // 1000 ms.
        val jitterRange = minOf(JITTER_CAP_MS, exponential / 4)
        // Clamping keeps an injected random source from producing negative or oversized jitter.
        val jitter = (random().coerceIn(0.0, 1.0) * jitterRange).toLong()
        // The cap also applies after jitter, so at the ceiling the jitter is cut off.
        return minOf(maxBackoffMs, exponential + jitter)
    }

    private fun publish(
        state: ClaimLoopState,
        detail: String? = null,
        delayMs: Long,
        atMs: Long = nowMs(),
        attempt: PrintAttempt? = null,
        labelType: String? = null,
    ): Long {
        status = ClaimLoopStatus(
            state = state,
            detail = detail,
            atMs = atMs,
            bytes = attempt?.bytes ?: 0,
            elapsedMs = attempt?.elapsedMs ?: 0L,
            channel = attempt?.channel,
            sentCount = sentCount,
            labelType = labelType,
        )
        onStatus(status)
        // Every delay handed back to the caller is at least MIN_DELAY_MS.
        return maxOf(delayMs, MIN_DELAY_MS)
    }

    // Reduces an exception to the short code used as status detail.
    private fun Exception.code(): String = when (this) {
        is ProtocolException -> code
        is ApiException -> code
        is NotPairedException -> message ?: "NOT_PAIRED"
        else -> javaClass.simpleName
    }

    companion object {
        const val AFTER_RESULT_MS = 250L
        const val BASE_BACKOFF_MS = 2000L
        const val IDLE_FLOOR_MS = 2000L
        const val JITTER_CAP_MS = 1000L
        const val MAX_BACKOFF_MS = 60000L
        const val MIN_DELAY_MS = 250L
        const val PRINTER_WAIT_DELAY_MS = 2000L
        const val UNKNOWN_DELAY_MS = 5000L
        const val UNPAIRED_DELAY_MS = 10000L
    }
}
