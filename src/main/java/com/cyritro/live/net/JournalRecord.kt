/*
 * One journal entry: identifiers, checksum, outcome, byte count, timing, and an optional channel
 * and detail.
 */
package com.cyritro.live.net

data class JournalRecord(
  val physicalJobId: String,
  val labelTaskId: String,
  val payloadChecksum: String,
  val outcome: PrintOutcome,
  val bytes: Int,
  val elapsedMs: Long,
  val channel: String?,
  val detail: String?,
  val updatedAtMs: Long,
)
