package com.cyritro.live.print

import java.io.ByteArrayOutputStream
import java.math.BigDecimal

/**
 * Builds TSPL jobs: SIZE, GAP, DENSITY, SPEED, CLS, one BITMAP whose five fields precede the raw
 * rows, then PRINT, every command ending in CRLF.
 */
object TsplCommandBuilder {
    private const val LINE_END = "\r\n"
    private const val BITMAP_MODE_OVERWRITE = 0

    fun rasterJob(
        bitmap: MonochromeBitmap,
        widthMm: Double,
        heightMm: Double,
        gapMm: Double,
        copies: Int,
        widthUnit: BitmapWidthUnit,
        xDots: Int,
        density: Int,
        speed: Int,
    ): ByteArray {
        val width = if (widthUnit == BitmapWidthUnit.BYTES) bitmap.bytesPerRow else bitmap.widthPx
        val out = ByteArrayOutputStream()
        out.writeAscii(
            "SIZE ${mm(widthMm)} mm,${mm(heightMm)} mm$LINE_END" +
                "GAP ${mm(gapMm)} mm,0 mm$LINE_END" +
                "DENSITY $density$LINE_END" +
                "SPEED $speed$LINE_END" +
                "CLS$LINE_END" +
                "BITMAP $xDots,0,$width,${bitmap.heightPx},$BITMAP_MODE_OVERWRITE,"
        )
        out.write(bitmap.bits)
        out.writeAscii("${LINE_END}PRINT $copies$LINE_END")
        return out.toByteArray()
    }

    private fun mm(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    private fun ByteArrayOutputStream.writeAscii(text: String) = write(text.toByteArray(Charsets.US_ASCII))
}
