/*
 * Turns a print task into a packed 1-bit image. render either draws the task's own element list
 * or, when there is none, builds a fixed layout from the payload. Drawing happens on a white ARGB
 * Sheet whose pixels are packed through MonochromePacking at the end. Every element goes through
 * drawElement, which converts millimetres to dots, rotates about the box centre and dispatches to
 * text, Code128 or shape drawing; both fixed layouts build Text elements and reuse that same path.
 * Barcodes are encoded with ZXing into a BitMatrix and stretched over their box by drawMatrix, and
 * each render owns its own Sheet while the object itself keeps only constants.
 */
package com.cyritro.live.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.Writer
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.cyritro.live.protocol.LabelElement
import com.cyritro.live.protocol.LabelPayload
import com.cyritro.live.protocol.LabelSpec
import com.cyritro.live.protocol.LabelTask
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders a [LabelTask] into a 1bpp [MonochromeBitmap] sized by [LabelSpec] at 8 dots/mm (DPI 203).
 *
 * Two draw paths:
 *  - **Designer path:** `elements != null` → draw each [LabelElement] in mm coordinates.
 *  - **Fixed path:** `elements == null` → draw the fixed customer-name / cargo-location layout
 *    from [payload] via [fixedLocationRows].
 */
object LabelRasterizer {

    /**
     * Used only by ptToPx: 203 / 72 gives about 2.82 dots per point, and 8 dots/mm × 25.4 = 203.2,
     * so the two constants agree to within rounding.
     */
    const val DPI = 203
    const val DOTS_PER_MM = 8

    /**
     * No rounding is applied here; for example 50 mm gives 400.0 dots and 7.5 mm gives 60.0 dots.
     */
    fun mmToPx(mm: Double): Float = (mm * DOTS_PER_MM).toFloat()
    /**
     * Example: 17 pt gives 17 × 203 / 72 ≈ 47.93 dots.
     */
    fun ptToPx(pt: Double): Float = (pt * DPI / 72.0).toFloat()

    /**
     * drawFixedCargoLocation centres content using spec.widthMm and heightMm, so it lines up with
     * this sheet only when those values match widthPx and heightPx at 8 dots/mm.
     */
    fun dotSize(spec: LabelSpec): DotSize = DotSize(spec.widthPx, spec.heightPx)

    /**
     * The fixed cargo-location rows: row text / font / weight / order. Optional rows are
     * included only when their payload field is present.
     */
    fun fixedLocationRows(payload: LabelPayload.CargoLocation): List<FixedLocationRow> = buildList {
        // The location row always comes first, and the order of the adds is the top-to-bottom
        // order in which drawFixedCargoLocation stacks the rows.
        add(FixedLocationRow("fixed-location", payload.startLocation, 7.5, 17.0, 700))
        // The caption prefix is prepended to the session text when the row is drawn.
        payload.liveSessionNo?.let { add(FixedLocationRow("fixed-live-session", it, 4.0, 8.5, 700, "直播场次 · ")) }
        payload.liveCodeSnapshot?.let { add(FixedLocationRow("fixed-live-code", it, 4.0, 8.5, 700)) }
        // Weight 400 is below the 600 fake-bold threshold in buildLayout, so this is the only row
        // drawn without bold.
        payload.dimensionLabel?.let { add(FixedLocationRow("fixed-dimension", it, 3.4, 8.0, 400)) }
    }

    /** Render a task to a 1-bit bitmap. */
    fun render(task: LabelTask): MonochromeBitmap {
        val size = dotSize(task.spec)
        val sheet = Sheet(size.widthPx, size.heightPx)
        val canvas = sheet.canvas
        val elements = task.elements
        // A non-null but empty list still takes this branch, producing a blank white label and
        // ignoring the payload.
        if (elements != null) {
            // Elements are drawn in list order, so later elements paint over earlier ones.
            for (element in elements) drawElement(canvas, element)
        } else when (val p = task.payload) {
            is LabelPayload.CustomerName ->
                drawFixedCustomerName(canvas, p, sheet.widthPx, sheet.heightPx)
            is LabelPayload.CargoLocation -> drawFixedCargoLocation(canvas, p, task)
        }
        // Packing must come last, after every draw call has touched the bitmap.
        return sheet.toMonochrome()
    }

    /** Minimal self-test label (border + caption + Code128 + QR). */
    fun renderSelfTest(widthMm: Double, heightMm: Double, caption: String): MonochromeBitmap {
        // SelfTestLayout supplies dot-based boxes, so this path never goes through mmToPx.
        val layout = SelfTestLayout.of(widthMm, heightMm)
        val sheet = Sheet(layout.widthPx, layout.heightPx)
        val canvas = sheet.canvas

        // The stroke is centred on the rectangle edge, so half of its width falls outside
        // layout.border.
        val border = Paint().apply { style = Paint.Style.STROKE; strokeWidth = SelfTestLayout.BORDER_STROKE_DOTS.toFloat(); color = Color.BLACK }
        canvas.drawRect(rectOf(layout.border), border)

        drawCaption(canvas, layout.caption, caption)
        drawCode128(canvas, rectOf(layout.barcode), SelfTestLayout.BARCODE_TEXT)
        drawQr(canvas, rectOf(layout.qr), SelfTestLayout.QR_TEXT)

        return sheet.toMonochrome()
    }

    // --- drawing ---------------------------------------------------------------------------

    private fun rectOf(box: DotBox): RectF = RectF(
        box.left.toFloat(),
        box.top.toFloat(),
        box.right.toFloat(),
        box.bottom.toFloat(),
    )

    /**
     * Draws [caption] horizontally centered and (approximately) vertically centered into the
     * caption region, shrinking the font so it fits the region width.
     */
    private fun drawCaption(canvas: Canvas, box: DotBox, caption: String) {
        // The font starts at CAPTION_FONT_DOTS and shrinks by one dot per step. It stops at
        // MIN_CAPTION_DOTS or after 40 steps, so a caption that is still too wide is centred and
        // runs past both edges of the box.
        val r = rectOf(box)
        val paint = TextPaint().apply { color = Color.BLACK; isAntiAlias = true; textSize = SelfTestLayout.CAPTION_FONT_DOTS.toFloat() }
        var guard = 0
        while (paint.measureText(caption) > r.width() && paint.textSize > MIN_CAPTION_DOTS && guard < 40) {
            paint.textSize -= 1f
            guard++
        }
        val fm = paint.fontMetrics
        val textH = fm.descent - fm.ascent // ascent is negative
        // Example: with top 0, height 40, ascent −20 and descent 5, textH is 25 and the baseline
        // is (40 − 25) / 2 + 20 = 27.5.
        val baseline = r.top + (r.height() - textH) / 2f - fm.ascent
        val textW = paint.measureText(caption)
        canvas.drawText(caption, r.left + (r.width() - textW) / 2f, baseline, paint)
    }

    /**
     * This is the floor for caption shrinking, in dots rather than points.
     */
    private const val MIN_CAPTION_DOTS = 14f

    private fun drawElement(canvas: Canvas, element: LabelElement) {
        // The box is built from corner positions, so width and height are scaled together with x
        // and y.
        val box = RectF(
            mmToPx(element.xMm),
            mmToPx(element.yMm),
            mmToPx(element.xMm + element.widthMm),
            mmToPx(element.yMm + element.heightMm),
        )
        // save/restore keeps one element's rotation from carrying over to the next element.
        canvas.save()
        if (element.rotation != 0.0) {
            // Canvas.rotate takes degrees, and the pivot is the box centre, so the box turns in
            // place.
            canvas.rotate(element.rotation.toFloat(), box.centerX(), box.centerY())
        }
        when (element) {
            is LabelElement.Text -> drawText(canvas, element, box)
            is LabelElement.Barcode -> drawCode128(canvas, box, element.text)
            is LabelElement.Shape -> drawShape(canvas, element, box)
        }
        canvas.restore()
    }

    /** A rectangle or horizontal line, with the line's own dash style (not tied to a text border). */
    private fun drawShape(canvas: Canvas, element: LabelElement.Shape, box: RectF) {
        val paint = Paint().apply {
            style = Paint.Style.STROKE
            // Thin strokes are raised to one dot; for example 0.25 pt ≈ 0.70 dots becomes 1.
            strokeWidth = max(1f, ptToPx(element.borderWidthPt))
            color = colorOf(element.borderColor, 1.0)
            pathEffect = pathEffectOf(element.borderStyle)
        }
        if (element.kind == "LINE") {
            canvas.drawLine(box.left, box.top, box.right, box.top, paint)
        } else {
            canvas.drawRect(box, paint)
        }
    }

    private fun drawText(canvas: Canvas, element: LabelElement.Text, box: RectF) {
        // Textbox decoration: a solid-filled background (opacity 0 = no fill) and per-side borders.
        if (element.backgroundOpacity > 0.0) {
            // Example: opacity 0.5 becomes alpha 128, and white background pixels show through the
            // fill.
            val background = Paint().apply { color = colorOf(element.backgroundColor, element.backgroundOpacity) }
            canvas.drawRect(box, background)
        }
        if (element.borderTop || element.borderRight || element.borderBottom || element.borderLeft) {
            val border = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = max(1f, ptToPx(element.borderWidthPt))
                color = colorOf(element.borderColor, 1.0)
                pathEffect = pathEffectOf(element.borderStyle)
            }
            // Each side line is inset by half the stroke so the full stroke stays inside the box;
            // for example a 3-dot stroke is drawn 1.5 dots in from the edge.
            val half = border.strokeWidth / 2f
            if (element.borderTop) canvas.drawLine(box.left, box.top + half, box.right, box.top + half, border)
            if (element.borderBottom) canvas.drawLine(box.left, box.bottom - half, box.right, box.bottom - half, border)
            if (element.borderLeft) canvas.drawLine(box.left + half, box.top, box.left + half, box.bottom, border)
            if (element.borderRight) canvas.drawLine(box.right - half, box.top, box.right - half, box.bottom, border)
        }

        // Padding is applied on all four sides, so a 1 mm padding removes 16 dots from both the
        // width and the height.
        val innerPx = mmToPx(element.paddingMm)
        val inner = RectF(
            box.left + innerPx,
            box.top + innerPx,
            box.right - innerPx,
            box.bottom - innerPx,
        )
        // The background and borders above are already drawn at this point, so only the text is
        // skipped.
        if (inner.width() <= 1f || inner.height() <= 1f) return

        var sizePx = ptToPx(element.fontSizePt)
        // CLIP limits the layout to one line. Other overflow values, including WRAP, wrap freely
        // and rely on the clipRect below to trim them.
        var layout = buildLayout(element, inner.width().toInt(), sizePx, clip = element.overflow == "CLIP")

        if (element.overflow == "SHRINK") {
            var guard = 0
            // Only the first line's width is checked, because StaticLayout already wraps to
            // inner.width. Each step cuts the size by 8%, for example 47.9 → 44.1 → 40.5 dots, and
            // the loop stops at 5 pt (≈14.1 dots) or after 40 steps.
            while ((layout.height > inner.height() || layout.getLineWidth(0) > inner.width()) &&
                sizePx > ptToPx(5.0) && guard < 40
            ) {
                sizePx *= 0.92f
                layout = buildLayout(element, inner.width().toInt(), sizePx, clip = false)
                guard++
            }
        }

        // Text taller than the inner box gives a top above inner.top for "bottom" and "middle",
        // and the clip then trims both ends.
        val textHeight = layout.height
        val top = when (element.verticalAlign) {
            "bottom" -> inner.bottom - textHeight
            "middle" -> inner.top + (inner.height() - textHeight) / 2f
            else -> inner.top
        }

        // Hard clip: any overflow (and any other vertical overrun) is trimmed to the padded box.
        canvas.save()
        canvas.clipRect(inner)
        // Translating moves the layout's origin to the aligned top-left corner, since StaticLayout
        // draws from (0, 0).
        canvas.translate(inner.left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun buildLayout(
        element: LabelElement.Text,
        widthPx: Int,
        textSizePx: Float,
        clip: Boolean,
    ): StaticLayout {
        val paint = TextPaint().apply {
            color = colorOf(element.color, 1.0)
            textSize = textSizePx
            // Weight is emulated with fake bold, so 600 and above look identical, as do all
            // weights below 600.
            isFakeBoldText = element.fontWeight >= 600
            isUnderlineText = element.underline
            // A negative skew slants the glyphs to the right, giving a synthetic italic.
            textSkewX = if (element.italic) -0.25f else 0f
            isAntiAlias = true
        }
        // ALIGN_OPPOSITE is the right edge for left-to-right text.
        val alignment = when (element.align) {
            "center" -> Layout.Alignment.ALIGN_CENTER
            "right" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // Line height is a multiplier on the text size; convert it to the extra per-line pixels
        // the StaticLayout adds (multiplier 1, add = (mult - 1) * textSize).
        val extraPx = ((element.lineHeight.coerceIn(0.8, 3.0)) * textSizePx - textSizePx).toFloat()
        // The width is forced to at least one dot so that a degenerate box still yields a layout.
        val builder = StaticLayout.Builder.obtain(element.text, 0, element.text.length, paint, widthPx.coerceAtLeast(1))
            .setAlignment(alignment)
            .setLineSpacing(extraPx, 1f)
            .setIncludePad(false)
        if (clip) builder.setMaxLines(1)
        return builder.build()
    }

    private fun drawCode128(canvas: Canvas, box: RectF, value: String) {
        // Requesting 1×1 lets the writer return its own smallest matrix, one row high, which
        // drawMatrix stretches over the box. If encoding fails, nothing is drawn.
        val matrix = encode(Code128Writer(), BarcodeFormat.CODE_128, value, 1, 1, null) ?: return
        drawMatrix(canvas, box, matrix)
    }

    private fun drawQr(canvas: Canvas, box: RectF, value: String) {
        // Level M error correction is set only for the self-test QR.
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        val matrix = encode(QRCodeWriter(), BarcodeFormat.QR_CODE, value, SelfTestLayout.QR_MODULES, SelfTestLayout.QR_MODULES, hints) ?: return
        drawMatrix(canvas, box, matrix)
    }

    private fun encode(
        writer: Writer,
        format: BarcodeFormat,
        value: String,
        width: Int,
        height: Int,
        hints: Map<EncodeHintType, *>?,
    ): BitMatrix? = try {
        // Any exception from the writer, such as unsupported characters, becomes null, so the rest
        // of the label still renders.
        writer.encode(value, format, width, height, hints ?: emptyMap<EncodeHintType, Any>())
    } catch (e: Exception) {
        null
    }

    /** Stretch the code modules over the box using integer-rounded cell bounds, at least one dot per module. */
    private fun drawMatrix(canvas: Canvas, box: RectF, matrix: BitMatrix) {
        val paint = Paint().apply { color = Color.BLACK }
        // Cell edges are rounded from cumulative positions so that neighbouring modules share
        // edges. Example: a 100-dot box over 30 modules gives 3.33-dot cells, so module 0 spans
        // 0–3 and module 1 spans 3–7.
        val cellWidth = box.width() / matrix.width
        val cellHeight = box.height() / matrix.height
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) {
                    val left = box.left + (x * cellWidth).roundToInt()
                    val top = box.top + (y * cellHeight).roundToInt()
                    val right = box.left + ((x + 1) * cellWidth).roundToInt()
                    val bottom = box.top + ((y + 1) * cellHeight).roundToInt()
                    canvas.drawRect(
                        left,
                        top,
                        right.coerceAtLeast(left + 1f),
                        bottom.coerceAtLeast(top + 1f),
                        paint,
                    )
                }
            }
        }
    }

    // --- fixed-path layout ---------------------------------------------------------------

    /**
     * Stacking for the fixed cargo-location path: the estimated block height is summed top-down
     * and the whole block is centered vertically (clamped so it never starts above a 3 mm top inset).
     * Single-row, full-width, SHRINK, center/middle, lineHeight 1.05.
     */
    private fun drawFixedCargoLocation(canvas: Canvas, payload: LabelPayload.CargoLocation, task: LabelTask) {
        // The content area is the label width minus 3 mm per side, with a 19 mm minimum. The
        // barcode takes 82% of it, clamped to 18–48 mm; for example a 40 mm label gives 34 mm
        // content and a 27.88 mm barcode.
        val contentWidth = max(19.0, task.spec.widthMm - 6.0)
        val barcodeWidth = min(48.0, max(18.0, contentWidth * 0.82))
        val hasBarcode = payload.barcodeValue != null
        // Example with every optional field present: 4 + 6.5 + 4 + 3.6 + 7 = 25.1 mm. On a 30 mm
        // label, (30 − 25.1) / 2 = 2.45 is raised to the 3 mm inset.
        val contentHeight = (if (payload.liveSessionNo != null) 4.0 else 0.0) + 6.5 +
            (if (payload.liveCodeSnapshot != null) 4.0 else 0.0) +
            (if (payload.dimensionLabel != null) 3.6 else 0.0) +
            (if (hasBarcode) 7.0 else 0.0)
        var cursorY = max(3.0, (task.spec.heightMm - contentHeight) / 2.0)
        // The unnamed trailing arguments fill the remaining LabelElement.Text fields by position,
        // so they must follow that constructor's order. The fixed-location id and text are
        // replaced per row.
        val common = LabelElement.Text(
            id = "fixed-location",
            xMm = (task.spec.widthMm - contentWidth) / 2.0,
            yMm = cursorY,
            widthMm = contentWidth,
            heightMm = 7.5,
            rotation = 0.0,
            text = payload.startLocation,
            fontFamily = "Noto Sans SC",
            fontSizePt = 17.0,
            fontWeight = 700,
            align = "center",
            verticalAlign = "middle",
            lineHeight = 1.05,
            overflow = "SHRINK",
            false, false, "#000000", "#FFFFFF", 0.0, 0.0, 0.0, "solid", "#000000", false, false, false, false,
        )
        for (row in fixedLocationRows(payload)) {
            drawElement(canvas, common.copy(
                id = row.id,
                yMm = cursorY,
                heightMm = row.heightMm,
                text = row.caption + row.text,
                fontSizePt = row.fontSizePt,
                fontWeight = row.fontWeight,
            ))
            // Rows abut: each row starts where the previous one ended.
            cursorY += row.heightMm
        }
        // The barcode is 5 mm tall, centred horizontally, and placed directly under the last row.
        payload.barcodeValue?.let { value ->
            drawCode128(
                canvas,
                RectF(mmToPx((task.spec.widthMm - barcodeWidth) / 2.0), mmToPx(cursorY), mmToPx((task.spec.widthMm + barcodeWidth) / 2.0), mmToPx(cursorY + 5.0)),
                value,
            )
        }
    }

    private fun drawFixedCustomerName(canvas: Canvas, payload: LabelPayload.CustomerName, widthPx: Int, heightPx: Int) {
        // The length counts UTF-16 chars. Examples: 30 chars give 15 pt; 200 chars give 8.5 −
        // 80/40 = 6.5 pt; 300 chars would give 4 pt but are floored to 6 pt.
        val fontSize = when (val n = payload.customerDisplayName.length) {
            in 0 until 25 -> 22.0
            in 25 until 49 -> 15.0
            in 49 until 81 -> 12.0
            in 81 until 121 -> 10.0
            else -> max(6.0, 8.5 - ((n - 120) / 40.0))
        }
        // The box is inset 3 mm on every side of the sheet; for example 480 dots gives 60 − 6 = 54
        // mm of width. With WRAP the text wraps freely, and any overflow is trimmed by drawText's
        // clip.
        val element = LabelElement.Text(
            id = "fixed-customer-name",
            xMm = 3.0,
            yMm = 3.0,
            widthMm = widthPx.toDouble() / DOTS_PER_MM - 6.0,
            heightMm = heightPx.toDouble() / DOTS_PER_MM - 6.0,
            rotation = 0.0,
            text = payload.customerDisplayName,
            fontFamily = "Noto Sans SC",
            fontSizePt = fontSize,
            fontWeight = 700,
            align = "center",
            verticalAlign = "middle",
            lineHeight = 1.05,
            overflow = "WRAP",
            false, false, "#000000", "#FFFFFF", 0.0, 0.0, 0.0, "solid", "#000000", false, false, false, false,
        )
        drawElement(canvas, element)
    }

    // --- helpers --------------------------------------------------------------------------

    private fun colorOf(hex: String, opacity: Double): Int {
        // Anything toIntOrNull cannot parse becomes black, and only the low 24 bits are read as
        // RGB.
        val rgb = hex.removePrefix("#").toIntOrNull(16) ?: 0x000000
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        // Opacity is clamped first; 0.5 gives 127.5, which rounds to 128.
        val a = (opacity.coerceIn(0.0, 1.0) * 255).roundToInt()
        return Color.argb(a, r, g, b)
    }

    /**
     * Dash intervals are in dots: dashed is 6 on and 4 off, dotted is 2 on and 3 off. Any other
     * style, including "solid", draws a continuous line.
     */
    private fun pathEffectOf(style: String): PathEffect? = when (style) {
        "dashed" -> DashPathEffect(floatArrayOf(6f, 4f), 0f)
        "dotted" -> DashPathEffect(floatArrayOf(2f, 3f), 0f)
        else -> null // solid
    }

    /** A fixed label row: text, print height, font size in pt, weight, and an optional caption prefix. */
    data class FixedLocationRow(
        val id: String,
        val text: String,
        val heightMm: Double,
        val fontSizePt: Double,
        val fontWeight: Int,
        val caption: String = "",
    )

    data class DotSize(val widthPx: Int, val heightPx: Int)

    /** White ARGB_8888 drawing surface, packed into a [MonochromeBitmap] when done. */
    private class Sheet(val widthPx: Int, val heightPx: Int) {
        /**
         * ARGB keeps the grey edges of anti-aliased text and barcodes; reducing them to 1 bit is
         * left to MonochromePacking.pack.
         */
        val bitmap: Bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        /**
         * Filling with white first means undrawn pixels are opaque white rather than transparent.
         */
        val canvas: Canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }

        fun toMonochrome(): MonochromeBitmap {
            // Pixels are read row-major with stride widthPx, which is the layout passed to pack
            // along with the dimensions.
            val pixels = IntArray(widthPx * heightPx)
            bitmap.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx)
            return MonochromeBitmap(widthPx, heightPx, MonochromePacking.pack(widthPx, heightPx, pixels))
        }
    }
}
