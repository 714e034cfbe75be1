/*
 * Lists the outcomes a journal record can hold, each with its stored text; ofWire maps text back
 * and throws otherwise.
 */
package com.cyritro.live.net

import com.cyritro.live.protocol.ProtocolException

enum class PrintOutcome(val wire: String) {
    SPOOL_ACCEPTED("SPOOL_ACCEPTED"),
    UNKNOWN_AFTER_SPOOL("UNKNOWN_AFTER_SPOOL"),
    FAILED_BEFORE_SPOOL("FAILED_BEFORE_SPOOL");

    companion object {
        fun ofWire(value: String): PrintOutcome =
            entries.firstOrNull { it.wire == value } ?: throw ProtocolException("INVALID_ACK_STATUS")
    }
}
