package com.cyritro.live

import android.companion.CompanionDeviceManager
import android.os.Build
import com.cyritro.live.stubs.PrinterStandIn
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Job 6: the self-test screen, opened from the console, prints the self-test label. */
@RunWith(RobolectricTestRunner::class)
class SelfTestScreenTest : AppFixture() {
    private fun openSelfTest(): PrinterSelfTestActivity {
        val console = openConsole()
        console.tap("Printer self-test")
        // The console's tap only records the intent, since Robolectric does not launch the
        // activity, so the activity is built here from that intent.
        val intent = shadowOf(console).nextStartedActivity
        return Robolectric.buildActivity(PrinterSelfTestActivity::class.java, intent).setup().get().apply {
            choosePrinter()
            tap("Print self-test")
        }
    }

    @Test
    fun printsSelfTestLabelAndShowsStagesResultAndDiagnostics() {
        installVendorApp()
        val screen = openSelfTest()
        assertTrue(screen.shows("Selected: ${PrinterStandIn.NAME}\nAddress: ${PrinterStandIn.ADDRESS}\nThe printer vendor's app is installed"))
        waitFor { screen.shows("Self-test label sent.") }
        val job = PrinterStandIn.jobs.single()
        assertTrue(screen.shows("${job.size} bytes in "))
        assertTrue(screen.shows("Waiting for the printer to take the data"))
        assertTrue(screen.shows("Connect attempts:\nClassic SPP (insecure): OK ("))
        assertTrue(screen.shows("Channels tried: SPP_INSECURE"))
        // A 320-dot width is 40 bytes per row, and 40 bytes by 240 rows makes 9600 bytes.
        assertTrue(screen.shows("BITMAP 40 x 240 = 9600 bytes"))
        val label = ImageIO.read(PrinterStandIn.labels.single())
        assertEquals(320 to 240, label.width to label.height)
        // The border's left edge, and ink in the barcode and QR rows below the caption.
        assertEquals(0, label.getRGB(4, 120) and 0xFFFFFF)
        assertEquals(0xFFFFFF, label.getRGB(0, 120) and 0xFFFFFF)
        assertTrue((60 until 260).any { label.getRGB(it, 100) and 0xFFFFFF == 0 })
        assertTrue((100 until 220).any { label.getRGB(it, 180) and 0xFFFFFF == 0 })
    }

    @Test
    fun printerAssociatedWithACompanionAppBeforeAndroid13IsWarnedOf() {
        val screen = Robolectric.buildActivity(PrinterSelfTestActivity::class.java).setup().get()
        // The association is registered in lowercase, yet the screen still matches it to the
        // printer's uppercase address.
        shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).addAssociation(PrinterStandIn.ADDRESS.lowercase())
        // Android 12 lists associations as plain addresses.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static shared by every test, so it is restored in finally even if
        // choosePrinter throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        try {
            screen.choosePrinter()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(screen.shows("Address: ${PrinterStandIn.ADDRESS}\nThis printer is associated with a companion app"))
    }

    @Test
    fun printerRefusingEveryRungShowsConnectFailedWithAdviceAndAttempts() {
        PrinterStandIn.refuseConnect = true
        val screen = openSelfTest()
        waitFor { screen.shows("Self-test failed: PRINTER_CONNECT_FAILED") }
        assertTrue(screen.shows("Advice: The printer refused every channel"))
        // Each attempt line reads "channel: code (…)". The codes between ": " and " (" must follow
        // the rungs in order: insecure SPP, then secure SPP, then an RFCOMM channel.
        val attempts = screen.texts().single { it.startsWith("Connect attempts:") }.lines().drop(1)
        assertEquals(
            listOf("PRINTER_SPP_INSECURE_FAILED", "PRINTER_SPP_SECURE_FAILED", "PRINTER_RFCOMM_CHANNEL_FAILED"),
            attempts.map { it.substringAfter(": ").substringBefore(" (") },
        )
        assertTrue(PrinterStandIn.jobs.isEmpty())
    }
}
