package com.cyritro.live.worker

/** Bounded status snapshot of the claim loop. */
data class ClaimLoopStatus(
    val state: ClaimLoopState,
    val detail: String? = null,
    val atMs: Long = 0,
    val bytes: Int = 0,
    val elapsedMs: Long = 0,
    val channel: String? = null,
    val sentCount: Int = 0,
    val labelType: String? = null,
) {
  /** Bounded-field codec: `|`-separated fields, no JSON parser dependency. */
  fun encode(): String =
      arrayOf(state.name, bytes.toString(), elapsedMs.toString(),
          channel ?: "", detail ?: "", atMs.toString())
          // Bounded fields must not smuggle the field separator (or line
          // breaks) into the encoded snapshot.
          .joinToString("|") { it.replace('|', ' ').replace('\n', ' ').replace('\r', ' ') }

  /**
   * sentCount and labelType are not encoded; a decoded snapshot always has their defaults.
   */
  companion object {
    private const val ENCODED_FIELDS = 6

    fun decode(text: String?): ClaimLoopStatus? {
      if (text == null) return null
      // Separators were replaced during encoding, so a well-formed snapshot always splits into
      // exactly six parts.
      val parts = text.split('|')
      // Exact shape only: an extra `|` (or any missing field) makes the
      // whole snapshot undecodable rather than shifting values into the
      // wrong fields.
      if (parts.size != ENCODED_FIELDS) return null
      // An unknown state name, or a non-numeric bytes, elapsed or time field, rejects the whole
      // snapshot.
      val state = ClaimLoopState.entries.find { it.name == parts[0] } ?: return null
      val bytes = parts[1].toIntOrNull() ?: return null
      val elapsed = parts[2].toLongOrNull() ?: return null
      val at = parts[5].toLongOrNull() ?: return null
      // Empty channel or detail strings decode back to null, matching how encode writes null.
      return ClaimLoopStatus(
          state = state,
          bytes = bytes,
          elapsedMs = elapsed,
          channel = parts[3].ifEmpty { null },
          detail = parts[4].ifEmpty { null },
          atMs = at,
      )
    }
  }
}
