package com.cyritro.live

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyritro.live.device.EncryptedDeviceStore
import com.cyritro.live.stubs.AppStart
import com.cyritro.live.stubs.BackendStandIn
import com.cyritro.live.stubs.PrinterStandIn
import com.cyritro.live.transport.CompanionAppProbe
import com.cyritro.live.worker.ClaimLoopState
import com.cyritro.live.worker.ClaimLoopStatus
import com.cyritro.live.worker.LabelPrintRuntime
import com.cyritro.live.worker.PrinterWorkerService
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** The device as the app finds it: keystore, permissions granted, the printer bonded, the backend up. */
abstract class AppFixture {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var backend: BackendStandIn

    @Before
    fun setUpDevice() {
        AppStart.prepareDevice(app)
        PrinterStandIn.refuseConnect = false
        PrinterStandIn.jobs.clear()
        PrinterStandIn.labels.clear()
        backend = BackendStandIn(listOf(CODE)).start()
        LabelPrintRuntime.publish(ClaimLoopStatus(ClaimLoopState.STOPPED))
    }

    @After
    fun stopBackend() = backend.stop()

    protected fun store() = EncryptedDeviceStore(app)

    protected fun openConsole(): PrinterDeviceActivity = Robolectric.buildActivity(PrinterDeviceActivity::class.java).setup().get()

    protected fun PrinterDeviceActivity.pair() {
        type(" pair-2026 ")
        tap("Pair")
        waitFor { shows("Paired as") }
    }

    protected fun Activity.choosePrinter() {
        tap("Scan printers")
        tap(PrinterStandIn.NAME)
    }

    /** Runs the worker service the console asked for, as Android would. */
    protected fun runRequestedWorker(): ServiceController<PrinterWorkerService> =
        Robolectric.buildService(PrinterWorkerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    protected fun taskFile(name: String) = File("stubs/tasks/$name.json").readText()

    protected fun installVendorApp() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = CompanionAppProbe.VENDOR_PACKAGES.first()
            applicationInfo = ApplicationInfo().apply { packageName = CompanionAppProbe.VENDOR_PACKAGES.first() }
        }
    )

    /** Runs the main looper until [condition] holds, as the device's UI thread would. */
    protected fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    protected fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    protected fun Activity.shows(text: String) = texts().any { text in it }

    protected fun Activity.type(text: String) = views(window.decorView).filterIsInstance<EditText>().single().setText(text)

    protected fun Activity.tap(label: String) {
        views(window.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    companion object {
        const val CODE = "PAIR-2026"
    }
}
