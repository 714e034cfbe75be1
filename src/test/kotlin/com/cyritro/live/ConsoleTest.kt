/*
 * Drives the console activity through pairing, unpairing, choosing a printer, and starting and
 * stopping the worker. It checks both what the console shows and what it writes to the store. Each
 * test works the activity through the fixture's helpers (pair, choosePrinter, tap, shows) and
 * reads persisted state back through store(). Robolectric shadows record the services that get
 * started and stopped. The worker starts only once a pairing and a printer are both saved. A
 * system restart of the sticky service resumes it only while the enabled flag in the store is set.
 */
package com.cyritro.live

import android.bluetooth.BluetoothManager
import android.Manifest
import android.app.NotificationManager
import android.app.Service
import com.cyritro.live.stubs.PrinterStandIn
import com.cyritro.live.worker.ClaimLoopState
import com.cyritro.live.worker.ClaimLoopStatus
import com.cyritro.live.worker.LabelPrintRuntime
import com.cyritro.live.worker.PrinterWorkerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: pairing, unpairing, choosing the printer, starting and stopping the worker. */
@RunWith(RobolectricTestRunner::class)
class ConsoleTest : AppFixture() {
    /**
     * Lazy, so the console is built on first use inside a test body, after any fixture setup has
     * run.
     */
    private val console by lazy { openConsole() }

    @Test
    fun pairsWithCodeAndShowsDeviceAndTokenExpiry() {
        console.pair()
        val state = store().loadPairing()!!
        assertTrue(console.shows("Paired as ${state.deviceId}\nToken expires"))
        assertEquals(backend.signingKeyId, state.signingKeyId)
    }

    @Test
    fun pairingRefusesEmptyUnknownAndMalformedCodes() {
        // The empty code is refused at once, with no waitFor, unlike the two refusals below, which
        // arrive asynchronously.
        console.tap("Pair")
        assertTrue(console.shows("Enter the pairing code first."))
        console.type("WRONG-CODE")
        console.tap("Pair")
        waitFor { console.shows("Pairing failed: PAIRING_CODE_INVALID_OR_EXPIRED") }
        console.type("AB!")
        console.tap("Pair")
        waitFor { console.shows("Pairing failed: INVALID_PAIRING_CODE") }
        // None of the three attempts may leave a pairing behind.
        assertNull(store().loadPairing())
    }

    @Test
    fun unpairClearsPairingAndResultAndStopsWorker() {
        console.pair()
        // A saved result and an enabled flag are seeded so that unpairing has both to clear.
        store().saveLastResult(ClaimLoopStatus(ClaimLoopState.SENT, bytes = 1).encode())
        store().saveWorkerEnabled(true)
        console.tap("Unpair")
        assertNull(store().loadPairing())
        assertNull(store().lastResult())
        assertFalse(store().workerEnabled())
        // Unpairing also asks the system to stop the worker service, and the Robolectric shadow
        // records that request.
        assertEquals(PrinterWorkerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(console.shows("Not paired."))
    }

    @Test
    fun choosesBondedPrinterOrReportsWhyNot() {
        console.choosePrinter()
        assertEquals(PrinterStandIn.ADDRESS, store().printerAddress())
        assertTrue(console.shows("Printer: ${PrinterStandIn.NAME} (${PrinterStandIn.ADDRESS})"))

        // Disabling the adapter, and then denying BLUETOOTH_CONNECT, each make a fresh scan fail
        // with its own code on screen.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        console.tap("Scan printers")
        assertTrue(console.shows("Printer list failed: BLUETOOTH_DISABLED"))
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        console.tap("Scan printers")
        assertTrue(console.shows("Printer list failed: BLUETOOTH_PERMISSION_REQUIRED"))
    }

    @Test
    fun workerStartsWhenReadyShowsItsStateAndStops() {
        console.tap("Start worker")
        assertTrue(console.shows("Pair the device before starting the worker."))
        assertTrue(console.shows("The worker cannot start yet."))
        console.pair()
        // A pairing alone starts nothing, because the worker also needs a chosen printer.
        assertNull(shadowOf(app).nextStartedService)
        console.choosePrinter()
        // Both are there now, so choosing the printer started the worker.
        assertTrue(store().workerEnabled())
        val service = runRequestedWorker()
        waitFor { console.shows("Worker: waiting for labels") }
        assertTrue(console.shows("Last result: none"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("Waiting for labels", notification.extras.getCharSequence("android.text").toString())

        console.tap("Stop worker")
        assertEquals(PrinterWorkerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric only records the stop request, so the test destroys the service itself. It
        // then waits for the stopped state held in LabelPrintRuntime.status.
        service.destroy()
        waitFor { console.shows("Worker: stopped") }
        assertEquals(ClaimLoopState.STOPPED, LabelPrintRuntime.status.state)
        assertFalse(store().workerEnabled())
        // Waiting carries no result, so nothing was saved and the console still shows none.
        assertNull(store().lastResult())
        assertTrue(console.shows("Last result: none"))
    }

    @Test
    fun systemRestartResumesTheWorkerOnlyWhileItIsEnabled() {
        // A sticky service comes back from the system with no intent.
        val disabled = Robolectric.buildService(PrinterWorkerService::class.java).create()
        // With the flag unset, a restart with a null intent returns START_NOT_STICKY and the
        // service stops itself. Once saveWorkerEnabled(true) is stored, the same call returns
        // START_STICKY and the service keeps running.
        assertEquals(Service.START_NOT_STICKY, disabled.get().onStartCommand(null, 0, 1))
        assertTrue(shadowOf(disabled.get()).isStoppedBySelf)
        store().saveWorkerEnabled(true)
        val enabled = Robolectric.buildService(PrinterWorkerService::class.java).create()
        assertEquals(Service.START_STICKY, enabled.get().onStartCommand(null, 0, 1))
        assertFalse(shadowOf(enabled.get()).isStoppedBySelf)
        enabled.destroy()
    }
}
