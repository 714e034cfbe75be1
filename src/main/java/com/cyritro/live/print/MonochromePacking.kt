package com.cyritro.live.print

/**
 * Turns painted pixels into the one-bit-per-dot raster a label printer burns.
 */
object MonochromePacking {

    private const val PAPER_BYTE = 0xFF

    /**
     * Packs `width` by `height` dots, MSB-first.
     *
     * A clear bit burns a black dot and a set bit leaves blank paper. The buffer starts as
     * blank paper and every dot is then written explicitly.
     */
    fun pack(widthPx: Int, heightPx: Int, argb: IntArray): ByteArray {
        require(widthPx > 0 && heightPx > 0) { "bitmap size must be positive" }
        require(argb.size >= widthPx * heightPx) {
            "the pixel buffer holds ${argb.size} pixels, not the $widthPx x $heightPx the raster needs"
        }
        val bytesPerRow = (widthPx + 7) / 8
        // Starting at 0xFF leaves the padding bits past widthPx as blank paper.
        val bits = ByteArray(bytesPerRow * heightPx) { PAPER_BYTE.toByte() }
        for (row in 0 until heightPx) {
            for (col in 0 until widthPx) {
                // Pixels are read row-major from index 0; any extra argb entries past width *
                // height are ignored.
                val bit = if (isInk(argb[row * widthPx + col])) BIT_FOR_BURNED_DOT
                else BIT_FOR_PAPER_DOT
                val offset = row * bytesPerRow + col / 8
                val mask = 1 shl (7 - (col and 7))
                // Clears the dot's bit first, then writes its value, so the result doesn't depend
                // on the starting byte.
                bits[offset] =
                    ((bits[offset].toInt() and mask.inv()) or (bit shl (7 - (col and 7)))).toByte()
            }
        }
        return bits
    }

    /**
     * Ink is a pixel whose luminance, composited over white paper, falls below [DARK_THRESHOLD].
     */
    private fun isInk(pixel: Int): Boolean {
        // Alpha 0 gives opaque 1.0, so a fully transparent pixel always prints as paper whatever
        // its colour.
        val alpha = (pixel ushr 24 and 0xFF) / 255.0
        val r = pixel shr 16 and 0xFF
        val g = pixel shr 8 and 0xFF
        val b = pixel and 0xFF
        // Rec. 601 weights: pure red gives 0.299, below 0.5, so it burns; pure green at 0.587
        // stays paper.
        val luminance = (r * 0.299 + g * 0.587 + b * 0.114) / 255.0
        // Compositing over white: black at half alpha gives 0.5, which is not below the threshold
        // and stays paper.
        val opaque = luminance * alpha + (1.0 - alpha)
        return opaque < DARK_THRESHOLD
    }

    /** A dot burns when it lands below mid-grey, so a flat 50% tone still leaves paper. */
    const val DARK_THRESHOLD = 0.5

    /** A clear bit is a black dot and a set bit is blank paper. */
    const val BIT_FOR_BURNED_DOT = 0

    const val BIT_FOR_PAPER_DOT = 1
}
