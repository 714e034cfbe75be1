/*
 * Drives LabelClaimLoop one step at a time with an in-memory gateway and printer, so each step's
 * claim result, print outcome and acknowledgement failure can be set by the test. step returns the
 * delay the loop asks for before its next step, together with the status it publishes. random is
 * pinned to 0.0 so the backoff delays come out exact. The last test covers LabelPrintJournal over
 * a JournalStore holding a single string, and shows what a journal reloaded from that string does
 * with each job.
 */
package com.cyritro.live

import com.cyritro.live.net.ApiException
import com.cyritro.live.net.ClaimResult
import com.cyritro.live.net.JournalBegin
import com.cyritro.live.net.JournalStore
import com.cyritro.live.net.LabelAcknowledgement
import com.cyritro.live.net.LabelPrintJournal
import com.cyritro.live.net.PrintOutcome
import com.cyritro.live.protocol.LabelPayload
import com.cyritro.live.protocol.LabelSpec
import com.cyritro.live.protocol.LabelTask
import com.cyritro.live.protocol.ProtocolException
import com.cyritro.live.worker.ClaimLoopState
import com.cyritro.live.worker.ClaimLoopStatus
import com.cyritro.live.worker.LabelClaimLoop
import com.cyritro.live.worker.LabelGateway
import com.cyritro.live.worker.LabelPrinter
import com.cyritro.live.worker.PrintAttempt
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The claim loop's states, delays and acknowledgements, and the journal that keeps a job from printing twice. */
class WorkerRulesTest {
    /**
     * A fixed task, handed out by claim unless a test swaps the claim function.
     */
    private val task = LabelTask(
        "task-1", "job-1", "company", "device", "key", 0, 1, "CUSTOMER_NAME", LabelSpec(60.0, 40.0, 480, 320),
        LabelPayload.CustomerName("Name", null, null), null, null, null, "a".repeat(64), "b".repeat(64), "sig", "{}",
    )
    /**
     * This is swapped per step to return a task, return no task with a delay, or throw.
     */
    private var claim: () -> ClaimResult = { ClaimResult(task, 0) }
    private var outcome = PrintOutcome.SPOOL_ACCEPTED
    private val acknowledged = mutableListOf<PrintOutcome>()
    /**
     * When set, acknowledge throws it before recording the outcome.
     */
    private var ackFailure: Exception? = null
    private val loop = LabelClaimLoop(
        object : LabelGateway {
            override fun isPaired() = true
            override fun claim() = claim.invoke()
            override fun acknowledge(acknowledgement: LabelAcknowledgement) {
                ackFailure?.let { throw it }
                acknowledged += acknowledgement.outcome
            }
        },
        object : LabelPrinter {
            override fun isReady() = true
            override fun print(task: LabelTask) = PrintAttempt(outcome, 100, 7, "SPP_INSECURE", null)
        },
        random = { 0.0 },
    )

    private fun step(): Pair<Long, ClaimLoopStatus> = loop.step() to loop.status

    @Test
    fun claimFailuresPublishTheirStateAndBackOff() {
        claim = { throw ApiException(401, "UNAUTHORIZED_DEVICE") }
        // A 401 waits 10 s and publishes UNPAIRED. The following failures wait 2 s, 4 s and then 8
        // s, doubling across server errors, refusals and I/O errors alike. The detail is the error
        // code or the exception's class name.
        assertEquals(10_000L to ClaimLoopState.UNPAIRED, step().let { it.first to it.second.state })
        claim = { throw ApiException(503, "SIGNING_UNAVAILABLE") }
        assertEquals(2_000L to "SIGNING_UNAVAILABLE", step().let { it.first to it.second.detail })
        claim = { throw ProtocolException("INVALID_SIGNATURE") }
        assertEquals(4_000L to ClaimLoopState.CHECK_FAILED, step().let { it.first to it.second.state })
        claim = { throw IOException("reset") }
        assertEquals(8_000L to "IOException", step().let { it.first to it.second.detail })
        // A claim that answers resets the backoff.
        claim = { ClaimResult(null, 3_000) }
        // An answered claim with no task waits the 3 000 ms the result carries, and the next
        // failure starts again at 2 s.
        assertEquals(3_000L to ClaimLoopState.WAITING, step().let { it.first to it.second.state })
        claim = { throw IOException("reset") }
        assertEquals(2_000L, step().first)
    }

    @Test
    fun everyPrintOutcomeIsAcknowledgedAndCounted() {
        // A sent label asks for 250 ms before the next claim. The status takes the attempt's 100
        // and 7 and its channel, a sent count of 1, and the label type.
        assertEquals(250L to ClaimLoopState.SENT, step().let { it.first to it.second.state })
        assertEquals(ClaimLoopStatus(ClaimLoopState.SENT, null, loop.status.atMs, 100, 7, "SPP_INSECURE", 1, "CUSTOMER_NAME"), loop.status)
        outcome = PrintOutcome.UNKNOWN_AFTER_SPOOL
        // An unknown outcome after spooling waits 5 s, while a failure before spooling goes back
        // to 250 ms.
        assertEquals(5_000L to ClaimLoopState.UNKNOWN, step().let { it.first to it.second.state })
        outcome = PrintOutcome.FAILED_BEFORE_SPOOL
        assertEquals(250L to ClaimLoopState.FAILED, step().let { it.first to it.second.state })
        // All three outcomes were acknowledged, not only the successful one.
        assertEquals(listOf(PrintOutcome.SPOOL_ACCEPTED, PrintOutcome.UNKNOWN_AFTER_SPOOL, PrintOutcome.FAILED_BEFORE_SPOOL), acknowledged)
        ackFailure = ApiException(409, "CONFLICT")
        // A throwing acknowledgement publishes ERROR with its code as the detail, and sentCount
        // still counts only the first SPOOL_ACCEPTED.
        assertEquals(ClaimLoopState.ERROR to "CONFLICT", step().second.let { it.state to it.detail })
        assertEquals(1, loop.status.sentCount)
    }

    @Test
    fun journalReplaysReportedJobsOnlyAndSurvivesReload() {
        val store = object : JournalStore {
            var text: String? = null
            override fun read() = text
            override fun write(text: String) {
                this.text = text
            }
        }
        // The journal persists by writing its text through the store, and a second journal reads
        // that text back when constructed.
        val journal = LabelPrintJournal(store)
        val checksum = "c".repeat(64)
        assertEquals(JournalBegin.Print, journal.begin("job-1", "task-1", checksum))
        journal.complete("job-1", PrintOutcome.SPOOL_ACCEPTED, 900, 40, "SPP_INSECURE", null)
        assertEquals(JournalBegin.Print, journal.begin("job-2", "task-2", checksum))
        journal.complete("job-2", PrintOutcome.FAILED_BEFORE_SPOOL, 0, 3, null, "PRINTER_NOT_PAIRED")
        // Begun and never completed: it may have printed, so it is not printed again.
        journal.begin("job-3", "task-3", checksum)

        // A fresh journal over the stored text decides from what was written. Reported job-1
        // replays with its bytes and channel. job-2, which failed before spooling, may print
        // again. job-3, begun but never completed, counts as reported.
        val reloaded = LabelPrintJournal(store)
        val replay = reloaded.begin("job-1", "task-1", checksum) as JournalBegin.AlreadyReported
        assertEquals(900 to "SPP_INSECURE", replay.record.bytes to replay.record.channel)
        assertEquals(JournalBegin.Print, reloaded.begin("job-2", "task-2", checksum))
        assertTrue(reloaded.begin("job-3", "task-3", checksum) is JournalBegin.AlreadyReported)
        // Reusing job-1 with a different checksum is a conflict, not a replay.
        assertEquals("PHYSICAL_JOB_CHECKSUM_CONFLICT", runCatching { reloaded.begin("job-1", "task-1", "d".repeat(64)) }
            .exceptionOrNull().let { (it as ProtocolException).code })
        // An unknown job id finds nothing.
        assertNull(reloaded.find("job-4"))
    }
}
