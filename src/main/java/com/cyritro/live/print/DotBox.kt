package com.cyritro.live.print

/**
 * A printed element's footprint on the media, in dots: the rectangle the printer composites
 * it into, and that it must stay inside.
 */
data class DotBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Zero for an empty box; negative when right lies left of left.
     */
    val width get() = right - left
    val height get() = bottom - top

    /**
     * Edges are half-open: right and bottom are exclusive, so a box may end exactly at the label's
     * width or height.
     */
    fun inside(widthPx: Int, heightPx: Int): Boolean =
        left >= 0 && top >= 0 && right <= widthPx && bottom <= heightPx

    /** True when the two rectangles share at least one dot. */
    fun overlaps(other: DotBox): Boolean =
        left < other.right && other.left < right && top < other.bottom && other.top < bottom
}
