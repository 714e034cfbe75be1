package com.cyritro.live.print

import java.io.IOException

/**
 * Everything a print needs: the size the label must print, the raster's size in pixels, and
 * how many copies to print.
 *
 * The raster size is the size the task asked for, and [job] refuses any bitmap that is not
 * exactly that size.
 */
data class LabelJobPlan(
    val widthMm: Double,
    val heightMm: Double,
    val widthPx: Int,
    val heightPx: Int,
    val copies: Int,
) {
    /** Builds the TSPL job that prints [bitmap] on the label this plan describes. */
    @Throws(IOException::class)
    fun job(
        bitmap: MonochromeBitmap,
        gapMm: Double = 3.0,
        density: Int = 8,
        speed: Int = 3,
    ): ByteArray {
        // The raster must match the plan exactly; a bitmap of any other size throws
        // IllegalArgumentException before any bytes are built.
        require(bitmap.widthPx == widthPx && bitmap.heightPx == heightPx) {
            "the raster must be the size the task asked for: expected ${widthPx}x$heightPx, " +
                "was ${bitmap.widthPx}x${bitmap.heightPx}"
        }
        // Width goes out in bytes with a zero offset, so a 203-dot-wide raster sends 26 bytes a
        // row, the last five bits padding.
        return TsplCommandBuilder.rasterJob(
            bitmap,
            widthMm,
            heightMm,
            gapMm,
            copies,
            BitmapWidthUnit.BYTES,
            0,
            density,
            speed,
        )
    }
}
