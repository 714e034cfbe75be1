package com.cyritro.live

import android.app.NotificationManager
import com.cyritro.live.net.LabelPrintJournal
import com.cyritro.live.net.PrintOutcome
import com.cyritro.live.stubs.PrinterStandIn
import com.cyritro.live.worker.AndroidLabelGateway
import com.cyritro.live.worker.AndroidLabelPrinter
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: the running worker prints what the backend hands out, and refuses what fails its checks. */
@RunWith(RobolectricTestRunner::class)
class PrintJobTest : AppFixture() {

    @Test
    fun workerPrintsEachQueuedTaskAndAcknowledgesIt() {
        backend.enqueue(taskFile("customer-name"))
        backend.enqueue(taskFile("cargo-location"))
        // Both tasks are queued before pairing and choosing the printer, which together start the
        // worker.
        val console = openConsole().apply { pair(); choosePrinter() }
        val service = runRequestedWorker()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        waitFor {
            console.shows("Last result: sent ") && console.shows("over Classic SPP (insecure)") &&
                notifications.allNotifications.single().extras.getCharSequence("android.text")!!.startsWith("Label sent: ")
        }
        // Both tasks must be acknowledged before the worker settles back into waiting.
        waitFor { backend.acknowledgements.size == 2 && console.shows("Worker: waiting for labels") }
        console.tap("Stop worker")
        service.destroy()
        // Stopped, the console shows the last label's saved outcome, not the waiting that followed it.
        waitFor { console.shows("Worker: stopped") }
        assertTrue(console.shows("Last result: sent ") && console.shows("over Classic SPP (insecure)"))
        assertEquals(listOf("SPOOL_ACCEPTED", "SPOOL_ACCEPTED"), backend.acknowledgements.values.toList())
        assertEquals(2, PrinterStandIn.labels.size)
        for (label in PrinterStandIn.labels) {
            val image = ImageIO.read(label)
            // 480 dots is the 60 mm label at 8 dots per mm.
            assertEquals(480, image.width)
            // Ink in the middle of the label, paper in its corner.
            assertTrue((0 until image.width).any { image.getRGB(it, image.height / 2) and 0xFFFFFF == 0 })
            // Once alpha is masked off, black reads as 0 and white as 0xFFFFFF.
            assertEquals(0xFFFFFF, image.getRGB(1, 1) and 0xFFFFFF)
        }
    }

    @Test
    fun tamperedOrExpiredTaskEndsInCheckFailedWithItsCode() {
        val console = openConsole().apply { pair(); choosePrinter() }
        // Changing the name after the backend signs breaks the payload checksum. Signing is
        // restored untouched before the next task is queued.
        backend.afterSigning = { it.replace("Wang Fang", "Wang Fong") }
        backend.enqueue(taskFile("customer-name"))
        val service = runRequestedWorker()
        waitFor { console.shows("Last result: task refused: PAYLOAD_CHECKSUM_MISMATCH") }
        assertTrue(console.shows("Worker: check failed"))
        backend.afterSigning = { it }
        // A negative lifetime makes the task expired as soon as it is claimed.
        backend.enqueue(taskFile("customer-name").replace("\"labelType\"", "\"lifetimeMs\": -1000, \"labelType\""))
        waitFor { console.shows("Last result: task refused: TASK_EXPIRED") }
        service.destroy()
        // Neither refused task reached the printer or the acknowledgement list.
        assertTrue(PrinterStandIn.jobs.isEmpty())
        assertTrue(backend.acknowledgements.isEmpty())
    }

    @Test
    fun jobAlreadyReportedIsNotPrintedAgain() {
        openConsole().apply { pair(); choosePrinter() }
        backend.enqueue(taskFile("cargo-location"))
        val task = AndroidLabelGateway(store()).claim().task!!
        val printer = AndroidLabelPrinter(app, store(), LabelPrintJournal(store()))
        val first = printer.print(task)
        // The second print of the same task comes back from the journal marked replayed and
        // otherwise equal to the first, with no second job sent.
        val again = printer.print(task)
        assertEquals(PrintOutcome.SPOOL_ACCEPTED, first.outcome)
        assertEquals(PrinterStandIn.jobs.single().size, first.bytes)
        assertTrue(again.replayed)
        assertEquals(first.copy(replayed = true), again)
        assertEquals(1, PrinterStandIn.jobs.size)
    }
}
