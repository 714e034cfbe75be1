/*
 * Checks the refusals that LabelSender and PrinterConnector raise as PrinterTransportError, each
 * carrying a code and a list of connect attempts. A malformed job and an unbonded printer are both
 * refused with no job reaching the printer. A channel that drops mid-send is followed through the
 * stages reported to the sender's callback.
 */
package com.cyritro.live

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.cyritro.live.stubs.PrinterStandIn
import com.cyritro.live.transport.LabelSender
import com.cyritro.live.transport.PrinterConnector
import com.cyritro.live.transport.PrinterTransportError
import com.cyritro.live.transport.SendStage
import com.cyritro.live.transport.SendStage.CONNECTING
import com.cyritro.live.transport.SendStage.RETRYING
import com.cyritro.live.transport.SendStage.SENDING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What stops a send before a byte reaches the printer. */
@RunWith(RobolectricTestRunner::class)
class TransportRulesTest : AppFixture() {
    private val printer by lazy { app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(PrinterStandIn.ADDRESS) }

    private fun failure(block: () -> Unit): PrinterTransportError =
        runCatching(block).exceptionOrNull() as PrinterTransportError

    @Test
    fun malformedJobOrUnpairedPrinterIsRefusedBeforeConnecting() {
        // A SIZE line with no PRINT, and a bare PRINT with no line end, are both refused as
        // malformed.
        assertEquals("PRINTER_JOB_MALFORMED", failure { LabelSender(app, printer).send("SIZE 40 mm,30 mm\r\n".toByteArray()) }.code)
        assertEquals("PRINTER_JOB_MALFORMED", failure { LabelSender(app, printer).send("PRINT 1".toByteArray()) }.code)
        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE)
        // With the bond removed, connect fails without trying any channel, so no attempts are
        // recorded.
        val unpaired = failure { PrinterConnector(app, printer).connect() }
        assertEquals("PRINTER_NOT_PAIRED", unpaired.code)
        assertTrue(unpaired.attempts.isEmpty())
        assertTrue(PrinterStandIn.jobs.isEmpty())
    }

    @Test
    fun channelLostTwiceIsRetriedOnceThenBlamedOnTheVendorAppWhenOneIsInstalled() {
        // The printer hangs up after the first PRINT, so what follows it can no longer be written.
        val job = ("PRINT 1\r\n" + "CLS\r\n".repeat(1000) + "PRINT 1\r\n").toByteArray()
        val stages = mutableListOf<SendStage>()
        assertEquals("PRINTER_WRITE_FAILED", failure { LabelSender(app, printer) { stages += it }.send(job) }.code)
        // Exactly one retry happens: connect and send twice, with RETRYING in between.
        assertEquals(listOf(CONNECTING, SENDING, RETRYING, CONNECTING, SENDING), stages)
        installVendorApp()
        // Once the vendor app is installed, the same lost channel is reported as that app taking
        // over.
        assertEquals("PRINTER_COMPANION_APP_TOOK_OVER", failure { LabelSender(app, printer).send(job) }.code)
    }
}
