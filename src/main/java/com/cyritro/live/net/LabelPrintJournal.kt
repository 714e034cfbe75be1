/*
 * Keeps a log of print jobs, keyed by physical job id, so that a job is printed at most once
 * unless it failed before spooling. The log is read from the JournalStore on first use and is then
 * held in memory. Every change rewrites the whole store as a header line followed by one
 * tab-separated line of nine fields per record. begin decides whether to print and records a
 * pending entry, and complete then writes the real outcome and trims the oldest records.
 */
package com.cyritro.live.net

import com.cyritro.live.protocol.LabelContract
import com.cyritro.live.protocol.ProtocolException

/**
 * 本地打印日志。除 FAILED_BEFORE_SPOOL 外，已记录的任务不会再次打印。
 */
class LabelPrintJournal(
    private val store: JournalStore,
    private val maximumRecords: Int = MAX_RECORDS,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {
    // The map keeps insertion order, so records are persisted in the order they were first begun.
    // Re-beginning a failed job replaces its value but keeps its position.
    private val records = linkedMapOf<String, JournalRecord>()
    private var loaded = false

    fun begin(physicalJobId: String, labelTaskId: String, payloadChecksum: String): JournalBegin {
        if (!LabelContract.SAFE_ID.matches(physicalJobId)) throw ProtocolException("INVALID_PHYSICAL_JOB_ID")
        if (!LabelContract.SAFE_ID.matches(labelTaskId)) throw ProtocolException("INVALID_LABEL_TASK_ID")
        if (!LabelContract.HEX_SHA256.matches(payloadChecksum)) throw ProtocolException("INVALID_CHECKSUM")
        ensureLoaded()
        val existing = records[physicalJobId]
        // A reused job id with a different checksum is rejected even when the earlier attempt
        // failed before spooling.
        if (existing != null && existing.payloadChecksum != payloadChecksum) {
            throw ProtocolException("PHYSICAL_JOB_CHECKSUM_CONFLICT")
        }
        // Any outcome other than FAILED_BEFORE_SPOOL blocks a reprint, including the
        // UNKNOWN_AFTER_SPOOL placeholder left when a crash interrupts a job.
        if (existing != null && existing.outcome != PrintOutcome.FAILED_BEFORE_SPOOL) {
            return JournalBegin.AlreadyReported(existing)
        }
        // This placeholder is persisted before the caller prints, so a job interrupted mid-print
        // reads back as already reported rather than printable.
        val record = JournalRecord(
            physicalJobId, labelTaskId, payloadChecksum, PrintOutcome.UNKNOWN_AFTER_SPOOL,
            0, 0, null, null, nowMs()
        )
        records[physicalJobId] = record
        persist()
        return JournalBegin.Print
    }

    fun complete(
        physicalJobId: String,
        outcome: PrintOutcome,
        bytes: Int,
        elapsedMs: Long,
        channel: String?,
        detail: String?
    ) {
        ensureLoaded()
        // complete needs a record made by begin or loaded from the store.
        val current = records[physicalJobId] ?: throw ProtocolException("INVALID_JOURNAL_RECORD")
        records[physicalJobId] = current.copy(
            outcome = outcome,
            bytes = bytes,
            elapsedMs = elapsedMs,
            channel = channel,
            detail = detail,
            updatedAtMs = nowMs()
        )
        // Pruning runs only here, so successive begin calls can leave more than maximumRecords
        // entries until the next complete.
        prune()
        persist()
    }

    fun find(physicalJobId: String): JournalRecord? {
        ensureLoaded()
        return records[physicalJobId]
    }

    fun records(): List<JournalRecord> {
        ensureLoaded()
        return records.values.toList()
    }

    private fun ensureLoaded() {
        if (loaded) return
        // A null read starts an empty log. loaded is set only after parsing succeeds, so a corrupt
        // store throws on every call and is never overwritten.
        store.read()?.let { parse(it).forEach { record -> records[record.physicalJobId] = record } }
        loaded = true
    }

    private fun prune() {
        if (records.size <= maximumRecords) return
        // With a limit of 200 and 201 records, the one with the oldest updatedAtMs is dropped. On
        // equal times the stable sort removes the earlier-inserted record.
        records.values.sortedBy { it.updatedAtMs }
            .take(records.size - maximumRecords)
            .forEach { records.remove(it.physicalJobId) }
    }

    private fun persist() {
        val text = buildString {
            appendLine(HEADER)
            records.values.forEach { record ->
                appendLine(
                    listOf(
                        record.physicalJobId,
                        record.labelTaskId,
                        record.payloadChecksum,
                        record.outcome.wire,
                        record.bytes.toString(),
                        record.elapsedMs.toString(),
                        record.channel.orEmpty().sanitize(),
                        record.detail.orEmpty().sanitize(),
                        record.updatedAtMs.toString()
                    ).joinToString("\t")
                )
            }
        }
        store.write(text)
    }

    private fun parse(raw: String): List<JournalRecord> {
        // Blank lines, including the one left by the final appendLine, are skipped.
        val lines = raw.split('\n').filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        if (lines.first() != HEADER) throw ProtocolException("LOCAL_STORE_INVALID")
        return lines.drop(1).map { line ->
            val fields = line.split('\t')
            if (fields.size != FIELD_COUNT) throw ProtocolException("LOCAL_STORE_INVALID")
            val physicalJobId = fields[0]
            val labelTaskId = fields[1]
            val payloadChecksum = fields[2]
            if (!LabelContract.SAFE_ID.matches(physicalJobId)) {
                throw ProtocolException("LOCAL_STORE_INVALID")
            }
            if (!LabelContract.SAFE_ID.matches(labelTaskId)) {
                throw ProtocolException("LOCAL_STORE_INVALID")
            }
            if (!LabelContract.HEX_SHA256.matches(payloadChecksum)) {
                throw ProtocolException("LOCAL_STORE_INVALID")
            }
            val bytes = fields[4].toIntOrNull() ?: throw ProtocolException("LOCAL_STORE_INVALID")
            val elapsedMs = fields[5].toLongOrNull() ?: throw ProtocolException("LOCAL_STORE_INVALID")
            val updatedAtMs = fields[8].toLongOrNull() ?: throw ProtocolException("LOCAL_STORE_INVALID")
            if (bytes < 0 || elapsedMs < 0 || updatedAtMs < 0) {
                throw ProtocolException("LOCAL_STORE_INVALID")
            }
            JournalRecord(
                physicalJobId = physicalJobId,
                labelTaskId = labelTaskId,
                payloadChecksum = payloadChecksum,
                outcome = PrintOutcome.ofWire(fields[3]),
                bytes = bytes,
                elapsedMs = elapsedMs,
                channel = fields[6].ifEmpty { null },
                detail = fields[7].ifEmpty { null },
                updatedAtMs = updatedAtMs
            )
        }
    }

    // Tabs and line breaks in free text would split fields or records. Empty channel or detail
    // reads back as null.
    private fun String.sanitize() = replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    private companion object {
        const val HEADER = "cyritro-live-print-journal-v1"
        const val FIELD_COUNT = 9
        const val MAX_RECORDS = 200
    }
}
