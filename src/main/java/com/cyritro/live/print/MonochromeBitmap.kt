package com.cyritro.live.print

import com.cyritro.live.print.MonochromePacking.BIT_FOR_BURNED_DOT
import com.cyritro.live.print.MonochromePacking.BIT_FOR_PAPER_DOT

/**
 * A monochrome raster exactly as it leaves this process, and therefore exactly what prints.
 *
 * [isBlack]/[isPaper] decide what is black on the bytes that are actually sent.
 *
 * Rows are MSB-first: the leftmost dot is in the high bit of each byte. A clear bit is a
 * burned dot and a set bit is blank paper.
 */
class MonochromeBitmap(val widthPx: Int, val heightPx: Int, val bits: ByteArray) {

    /**
     * Rows round up to whole bytes: 10 dots take 2 bytes, the last six bits unused.
     */
    val bytesPerRow = (widthPx + 7) / 8

    init {
        require(widthPx > 0 && heightPx > 0) { "bitmap size must be positive" }
        // The payload must be exactly bytesPerRow * heightPx bytes, with no slack or trailing
        // data.
        require(bits.size == bytesPerRow * heightPx) { "bitmap payload does not match its size" }
    }

    fun isBlack(x: Int, y: Int): Boolean = bit(x, y) == BIT_FOR_BURNED_DOT

    fun isPaper(x: Int, y: Int): Boolean = bit(x, y) == BIT_FOR_PAPER_DOT

    /**
     * A dot outside the raster is not part of the label and is therefore blank paper.
     */
    fun bit(x: Int, y: Int): Int {
        // Reads outside the raster never throw; they report paper, so border checks need no bounds
        // test.
        if (x !in 0 until widthPx || y !in 0 until heightPx) return BIT_FOR_PAPER_DOT
        val byte = bits[y * bytesPerRow + x / 8].toInt()
        // Shifting the leftmost dot from bit 7 down: x = 9 reads bit 6 of the row's second byte.
        return (byte shr (7 - x % 8)) and 1
    }

    /** The whole raster, two nibbles a byte, uppercase. */
    fun toHex(): String = buildString(bits.size * 2) {
        for (b in bits) {
            // Masking to 0..255 keeps a negative byte such as -1 from sign-extending; it renders
            // as FF.
            val value = b.toInt() and 0xFF
            append(HEX[value ushr 4])
            append(HEX[value and 0x0F])
        }
    }

    private companion object {
        const val HEX = "0123456789ABCDEF"
    }
}
