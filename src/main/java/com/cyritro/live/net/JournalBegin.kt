/*
 * Either go ahead and print, or return the record already stored.
 */
package com.cyritro.live.net

sealed class JournalBegin {
  data object Print : JournalBegin()
  data class AlreadyReported(val record: JournalRecord) : JournalBegin()
}
