/*
 * Validates label jobs and renders them as readable text for logs. validate decodes a job as
 * US-ASCII and rejects a malformed one with JOB_MALFORMED. summary swaps a located BITMAP payload
 * for a size marker; when none is found, it folds every run of non-printable bytes into a length
 * marker. hex dumps a clamped byte range. The searches work on raw bytes, so binary payloads are
 * never decoded.
 */
package com.cyritro.live.transport

/** 标签作业的字面约定：命令行以 CRLF 结束，作业以 PRINT 行收尾。 */
object LabelJobFormat {
    const val LINE_END = "\r\n"
    const val PRINT_COMMAND = "PRINT "

    private const val BITMAP_COMMAND = "BITMAP "
    /** BITMAP 命令在原始负载之前的逗号分隔字段数。 */
    private const val BITMAP_FIELD_COUNT = 5

    /**
     * 作业须非空、以 [LINE_END] 收尾、包含 PRINT，且最后一个非空行以 PRINT 开头；
     * 返回其 US-ASCII 文本。
     */
    fun validate(job: ByteArray): String {
        // An empty array becomes null here and is rejected as malformed.
        val text = job.takeIf { it.isNotEmpty() }?.toString(Charsets.US_ASCII)
            ?: throw PrinterTransportError(PrinterErrorCodes.JOB_MALFORMED)
        if (PRINT_COMMAND !in text || !text.endsWith(LINE_END)) {
            throw PrinterTransportError(PrinterErrorCodes.JOB_MALFORMED)
        }
        // Because text ends with CRLF, split leaves a trailing empty string, so empties are
        // skipped. For example, "CLS\r\nPRINT 1\r\n" gives ["CLS", "PRINT 1", ""], and the last
        // line is "PRINT 1".
        val lastLine = text.split(LINE_END).lastOrNull { it.isNotEmpty() }
        if (lastLine == null || !lastLine.startsWith(PRINT_COMMAND)) {
            throw PrinterTransportError(PrinterErrorCodes.JOB_MALFORMED)
        }
        return text
    }

    fun summary(job: ByteArray): String {
        // Without a recognisable raster, the whole job goes through generic binary folding
        // instead.
        val raster = rasterPayload(job) ?: return foldBinaryRuns(job)
        val size = raster.payloadSize
        // The declared product appears beside the actual byte count so any mismatch is visible.
        // For example, 10 x 40 declares 400 bytes.
        val declared = raster.declaredWidth * raster.declaredHeight
        val marker = "…<$size 字节二进制位图 / $size-byte binary raster: " +
            "BITMAP ${raster.declaredWidth} x ${raster.declaredHeight} = $declared bytes>…"
        // The suffix starts at payloadEnd, so it begins with the CRLF before PRINT.
        return String(job, 0, raster.payloadStart, Charsets.US_ASCII) +
            marker +
            String(job, raster.payloadEnd, job.size - raster.payloadEnd, Charsets.US_ASCII)
    }

    /** 以空格分隔的大写十六进制输出作业的一段；偏移和长度钳位到数组范围内。 */
    fun hex(job: ByteArray, offset: Int, length: Int): String {
        val from = offset.coerceIn(0, job.size)
        // Example: with size 10, offset 8 and length 5, this dumps bytes 8 and 9 only. A negative
        // length gives an empty string.
        val to = (from + length).coerceIn(from, job.size)
        val sb = StringBuilder((to - from) * 3)
        for (index in from until to) {
            // The mask avoids sign extension; ushr 4 picks the high nibble.
            val byte = job[index].toInt() and 0xFF
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(HEX_DIGITS[byte ushr 4]).append(HEX_DIGITS[byte and 0x0F])
        }
        return sb.toString()
    }

    private const val HEX_DIGITS = "0123456789ABCDEF"

    /**
     * 原始位图字节段：从 BITMAP 之后第五个逗号之后起，到最后一个 CRLF + PRINT 为止；
     * 任一条件不满足或宽高无效即返回 null（由 [foldBinaryRuns] 处理）。
     */
    private fun rasterPayload(job: ByteArray): RasterPayload? {
        val marker = BITMAP_COMMAND.toByteArray(Charsets.US_ASCII)
        // Only the first "BITMAP " occurrence anywhere in the job is considered.
        val line = indexOf(job, marker)
        if (line < 0) return null

        // BITMAP 之后的第五个逗号即原始负载起点。
        val bounds = ArrayList<String>(BITMAP_FIELD_COUNT)
        var fieldStart = line + marker.size
        var scan = fieldStart
        // After five commas, fieldStart points just past the fifth one, which is where the payload
        // starts.
        while (bounds.size < BITMAP_FIELD_COUNT && scan < job.size) {
            when (job[scan].toInt() and 0xFF) {
                '\r'.code, '\n'.code -> return null // 字段不跨行，遇换行即不视为位图。
                ','.code -> {
                    bounds += String(job, fieldStart, scan - fieldStart, Charsets.US_ASCII).trim()
                    fieldStart = scan + 1
                }
            }
            scan++
        }
        if (bounds.size < BITMAP_FIELD_COUNT) return null

        // The last CRLF + PRINT is used, so the same bytes occurring inside the payload do not cut
        // it short.
        val payloadEnd = lastIndexOf(job, PRINT_TAIL)
        if (payloadEnd < fieldStart) return null

        // The third and fourth trimmed fields are width and height. A non-numeric value falls back
        // to folding.
        val width = bounds[2].toIntOrNull() ?: return null
        val height = bounds[3].toIntOrNull() ?: return null
        if (width <= 0 || height <= 0) return null

        return RasterPayload(
            payloadStart = fieldStart,
            payloadEnd = payloadEnd,
            declaredWidth = width,
            declaredHeight = height,
        )
    }

    /**
     * Printable ASCII, CR and LF are copied as they are. Each maximal run of other bytes becomes
     * one marker carrying its length; for example, bytes 00 FF between text become "…<2 字节二进制数据 /
     * 2-byte binary>…".
     */
    private fun foldBinaryRuns(job: ByteArray): String {
        val out = StringBuilder(job.size)
        var index = 0
        while (index < job.size) {
            if (isText(job[index])) {
                out.append((job[index].toInt() and 0xFF).toChar())
                index++
                continue
            }
            val start = index
            while (index < job.size && !isText(job[index])) index++
            val length = index - start
            out.append("…<").append(length)
                .append(" 字节二进制数据 / ").append(length)
                .append("-byte binary>…")
        }
        return out.toString()
    }

    private fun isText(byte: Byte): Boolean {
        val value = byte.toInt() and 0xFF
        // Tab and other control bytes count as binary.
        return value == '\r'.code || value == '\n'.code || value in 32..126
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        // When the needle is longer than the haystack, last is negative, the range is empty and
        // the result is -1.
        val last = haystack.size - needle.size
        outer@ for (start in 0..last) {
            for (offset in needle.indices) {
                if (haystack[start + offset] != needle[offset]) continue@outer
            }
            return start
        }
        return -1
    }

    private fun lastIndexOf(haystack: ByteArray, needle: ByteArray): Int {
        // When the needle is longer, the range runs downward from a negative start, so it is
        // empty.
        outer@ for (start in haystack.size - needle.size downTo 0) {
            for (offset in needle.indices) {
                if (haystack[start + offset] != needle[offset]) continue@outer
            }
            return start
        }
        return -1
    }

    /** 位图负载之后的 PRINT 命令起点：CRLF + "PRINT "。 */
    private val PRINT_TAIL = "$LINE_END$PRINT_COMMAND".toByteArray(Charsets.US_ASCII)

    private class RasterPayload(
        val payloadStart: Int,
        val payloadEnd: Int,
        val declaredWidth: Int,
        val declaredHeight: Int,
    ) {
        // The payload size is never negative, because rasterPayload rejects payloadEnd <
        // payloadStart.
        val payloadSize: Int get() = payloadEnd - payloadStart
    }
}
