package com.cyritro.live

import com.cyritro.live.net.CyritroApiClient
import com.cyritro.live.print.BitmapWidthUnit
import com.cyritro.live.print.LabelJobPlanner
import com.cyritro.live.print.LabelRasterizer
import com.cyritro.live.print.MonochromeBitmap
import com.cyritro.live.print.TsplCommandBuilder
import com.cyritro.live.protocol.LabelTask
import com.cyritro.live.transport.LabelJobFormat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rendering a claimed task: ink where its elements stand, paper elsewhere, in a TSPL job the format accepts. */
@RunWith(RobolectricTestRunner::class)
class LabelRasterTest : AppFixture() {
    private val client = CyritroApiClient()
    /**
     * Lazy, so pairing happens on the first claim, inside a test.
     */
    private val pairing by lazy { client.pair(CODE, "android-raster") }

    private fun claim(taskJson: String): LabelTask {
        backend.enqueue(taskJson)
        return client.claim(pairing.deviceToken, pairing = pairing).task!!
    }

    /** Whether any dot in the box, given in mm, burns. */
    private fun MonochromeBitmap.inkIn(x: Double, y: Double, width: Double, height: Double): Boolean =
        ((y * 8).toInt() until ((y + height) * 8).toInt()).any { row ->
            ((x * 8).toInt() until ((x + width) * 8).toInt()).any { isBlack(it, row) }
        }

    @Test
    fun designerElementsInkTheirBoxesOnly() {
        val page = LabelRasterizer.render(claim(ProtocolRulesTest.DESIGNER_TASK))
        assertTrue(page.inkIn(2.0, 2.0, 20.0, 20.0))
        assertTrue(page.inkIn(2.0, 28.0, 30.0, 10.0))
        // The 1 mm rule sits at 5 mm, so a 1 mm probe from 4.5 mm catches it. The frame's left
        // edge at 36 mm is probed by a 1 mm strip running from 14.5 mm to 35.5 mm.
        assertTrue(page.inkIn(36.0, 4.5, 20.0, 1.0))
        assertTrue(page.inkIn(36.0, 14.5, 1.0, 21.0))
        // These three boxes must stay paper: the inside of the frame, the top 1.5 mm, and the gap
        // between the turned text and the shapes on the right.
        assertFalse(page.inkIn(40.0, 19.0, 12.0, 12.0))
        assertFalse(page.inkIn(0.0, 0.0, 60.0, 1.5))
        assertFalse(page.inkIn(24.0, 7.0, 10.0, 18.0))
    }

    @Test
    fun cargoLocationDrawsItsOptionalRowsAndBarcodeOnlyWhenPresent() {
        val full = LabelRasterizer.render(claim(taskFile("cargo-location")))
        // The regex strips the four optional fields, leaving only the location to draw.
        val bare = LabelRasterizer.render(claim(taskFile("cargo-location").replace(Regex(",\\s*\"(liveSessionNo|liveCodeSnapshot|dimensionLabel|barcodeValue)\": \"[^\"]+\""), "")))
        // All rows and the barcode: 25.1 mm of content from 7.45 mm down; the barcode from 26.35 mm.
        assertTrue(full.inkIn(10.0, 27.0, 40.0, 4.0))
        assertTrue(full.inkIn(10.0, 19.5, 40.0, 3.0))
        // Just the location, centred on its own.
        assertFalse(bare.inkIn(0.0, 24.0, 60.0, 16.0))
        assertTrue(bare.inkIn(10.0, 17.5, 40.0, 5.0))
        assertFalse(bare.inkIn(0.0, 0.0, 60.0, 15.0))
    }

    @Test
    fun taskJobIsATsplRasterTheFormatAccepts() {
        val task = claim(taskFile("customer-name"))
        val page = LabelRasterizer.render(task)
        val job = LabelJobPlanner.plan(task).job(page)
        LabelJobFormat.validate(job)
        val summary = LabelJobFormat.summary(job)
        // A 60 mm width at 8 dots per mm is 480 dots, written as 60 bytes per row. Sixty bytes by
        // 320 rows gives the 19200 bytes the summary reports in place of the raw bitmap.
        assertTrue(summary.startsWith("SIZE 60 mm,40 mm\r\nGAP 3 mm,0 mm\r\nDENSITY 8\r\nSPEED 3\r\nCLS\r\nBITMAP 0,0,60,320,0,"))
        assertTrue(summary.endsWith("BITMAP 60 x 320 = 19200 bytes>…\r\nPRINT 1\r\n"))
        // With BitmapWidthUnit.DOTS, the same page's width is written as 480 dots instead of 60
        // bytes. The size, gap, density and speed arguments appear in the header exactly as
        // passed.
        val dots = TsplCommandBuilder.rasterJob(page, 60.5, 40.0, 2.5, 2, BitmapWidthUnit.DOTS, 0, 10, 4)
        assertTrue(dots.toString(Charsets.ISO_8859_1).startsWith("SIZE 60.5 mm,40 mm\r\nGAP 2.5 mm,0 mm\r\nDENSITY 10\r\nSPEED 4\r\nCLS\r\nBITMAP 0,0,480,320,0,"))
        // A half-millimetre label keeps the name centred: as much paper left of the ink as right of it.
        val half = LabelRasterizer.render(claim(taskFile("customer-name").replace("\"widthMm\": 60", "\"widthMm\": 50.5").replace("\"heightMm\": 40", "\"heightMm\": 30.5")))
        // These are the columns that hold any ink. On a 50.5 mm label, the margin before the first
        // must match the margin after the last within 2 dots.
        val inked = (0 until half.widthPx).filter { x -> (0 until half.heightPx).any { half.isBlack(x, it) } }
        assertTrue(kotlin.math.abs(inked.first() - (half.widthPx - 1 - inked.last())) <= 2)
    }
}
