package com.cyritro.live.print

import kotlin.math.roundToInt

/**
 * Where the self-test prints its border, caption, barcode and QR code, in the label's own dots.
 *
 * Below the caption, the barcode and the QR code are stacked and centred in the remaining
 * height. The QR module size shrinks with the label, down to three dots per module.
 */
class SelfTestLayout private constructor(
    val widthPx: Int,
    val heightPx: Int,
    val border: DotBox,
    val caption: DotBox,
    val barcode: DotBox,
    val qr: DotBox,
    val qrModuleDots: Int,
) {
    /** The boxes that must sit inside the label and clear of one another. The border only has to stay inside: it surrounds the rest on purpose. */
    val boxes = listOf(caption, barcode, qr)

    private fun requireOneCleanLabel() {
        // The border is only checked for staying inside, since it encloses the others by design.
        for (box in boxes + border) {
            require(box.inside(widthPx, heightPx)) {
                "self-test element $box leaves the ${widthPx}x$heightPx dot label"
            }
        }
        // Each pair is checked once; boxes that only touch at an edge don't overlap.
        for (i in boxes.indices) {
            for (j in i + 1 until boxes.size) {
                require(!boxes[i].overlaps(boxes[j])) {
                    "self-test elements ${boxes[i]} and ${boxes[j]} would print over each other"
                }
            }
        }
    }

    companion object {
        const val DOTS_PER_MM = 8

        const val BORDER_INSET_DOTS = 4
        const val BORDER_STROKE_DOTS = 2

        const val CAPTION_TOP_DOTS = 12
        const val CAPTION_HEIGHT_DOTS = 44
        const val CAPTION_FONT_DOTS = 32

        const val QR_MODULES = 29
        const val QR_MAX_DOTS = 120

        const val BARCODE_MODULES = 100
        const val BARCODE_DOTS_PER_MODULE = 2
        const val BARCODE_HEIGHT_DOTS = 48

        /** The gap between the caption and the marks below it. */
        const val BLOCK_GAP_DOTS = 16

        /** The gap between the barcode and the QR code. */
        const val STACK_GAP_DOTS = 12

        const val SIDE_MARGIN_DOTS = 12
        const val BOTTOM_MARGIN_DOTS = 14

        const val QR_TEXT = "CYRITRO-SELFTEST"
        const val BARCODE_TEXT = "CYRITRO"

        fun of(widthMm: Double, heightMm: Double): SelfTestLayout {
            // At 8 dots per mm, 40 x 30 mm gives 320 x 240 dots.
            val widthPx = (widthMm * DOTS_PER_MM).roundToInt()
            val heightPx = (heightMm * DOTS_PER_MM).roundToInt()

            // 37.5 by 27.5 mm is the smallest label the marks fit on.
            require(widthPx >= 300 && heightPx >= 220) {
                "the self-test label must be at least 37.5 x 27.5 mm, was $widthMm x $heightMm mm"
            }

            val border = DotBox(BORDER_INSET_DOTS, BORDER_INSET_DOTS,
                widthPx - BORDER_INSET_DOTS, heightPx - BORDER_INSET_DOTS)
            val caption = DotBox(SIDE_MARGIN_DOTS, CAPTION_TOP_DOTS,
                widthPx - SIDE_MARGIN_DOTS, CAPTION_TOP_DOTS + CAPTION_HEIGHT_DOTS)

            // Everything below the block gap stands centred in the remaining height.
            val topOfContent = caption.bottom + BLOCK_GAP_DOTS
            // A 240-dot label puts content from 72 down to 226; after the barcode and gap, 94 dots
            // remain for the QR.
            val bottomOfContent = heightPx - BOTTOM_MARGIN_DOTS
            val heightOfContent = bottomOfContent - topOfContent - BARCODE_HEIGHT_DOTS - STACK_GAP_DOTS
            // Integer division: 94 / 29 gives a 3-dot module, and the 120-dot cap limits modules
            // to 4 on tall labels.
            val module = minOf(QR_MAX_DOTS, heightOfContent) / QR_MODULES
            // Three dots per module is the smallest QR module allowed.
            require(module >= 3) {
                "a $widthMm x $heightMm mm self-test label leaves only $heightOfContent dots for " +
                    "the QR; three dots per module is the floor for a 203 dpi head"
            }
            // With 29 modules at 3 dots the QR is 87 dots square.
            val qrSizePx = QR_MODULES * module

            val barcodeWidthPx = BARCODE_MODULES * BARCODE_DOTS_PER_MODULE
            val stackHeight = qrSizePx + BARCODE_HEIGHT_DOTS + STACK_GAP_DOTS
            // Leftover height splits evenly above and below the stack; an odd remainder puts the
            // extra dot below.
            val topOfStack = topOfContent + (bottomOfContent - topOfContent - stackHeight) / 2
            // The barcode is a fixed 200 dots wide, centred; a 300-dot label leaves 50 dots each
            // side.
            val barcode = DotBox(
                (widthPx - barcodeWidthPx) / 2, topOfStack,
                (widthPx + barcodeWidthPx) / 2, topOfStack + BARCODE_HEIGHT_DOTS)
            val qr = DotBox(
                (widthPx - qrSizePx) / 2, barcode.bottom + STACK_GAP_DOTS,
                (widthPx + qrSizePx) / 2, barcode.bottom + STACK_GAP_DOTS + qrSizePx)

            val layout = SelfTestLayout(widthPx, heightPx, border, caption, barcode, qr, module)
            // Placement is checked after construction, so a layout that escapes the label or
            // overlaps throws here rather than printing.
            layout.requireOneCleanLabel()
            return layout
        }
    }
}
