/*
 * Checks a print acknowledgement against a strict JSON shape and returns the expected outcome
 * unchanged when every check passes; any violation throws ProtocolException.
 */
package com.cyritro.live.net

import com.cyritro.live.protocol.Json
import com.cyritro.live.protocol.JsonParser
import com.cyritro.live.protocol.ProtocolException

object AckResponseValidator {
  private val keys = setOf("version", "accepted", "duplicate", "status", "physicalConfirmation")

  fun parse(raw: String, expected: PrintOutcome): PrintOutcome {
    val root = JsonParser.parse(raw).obj("INVALID_ACK_RESPONSE")
    // The key set must match exactly, so a missing or extra field fails before any value is read.
    if (root.entries.keys != keys) throw ProtocolException("INVALID_ACK_RESPONSE")
    if (root["version"]?.int("INVALID_ACK_RESPONSE") != 1) throw ProtocolException("INVALID_ACK_RESPONSE")
    if (root["accepted"]?.bool("INVALID_ACK_RESPONSE") != true) throw ProtocolException("INVALID_ACK_RESPONSE")
    val status = root["status"]?.text("INVALID_ACK_RESPONSE") ?: throw ProtocolException("INVALID_ACK_RESPONSE")
    // Only a status mismatch gets its own error code; every other failure reports
    // INVALID_ACK_RESPONSE.
    if (status != expected.wire) throw ProtocolException("ACK_STATUS_MISMATCH")
    // physicalConfirmation must be present and false.
    if (root["physicalConfirmation"]?.bool("INVALID_ACK_RESPONSE") != false) throw ProtocolException("INVALID_ACK_RESPONSE")
    // duplicate only needs to be a boolean; its value is not used.
    if (root["duplicate"] !is Json.Bool) throw ProtocolException("INVALID_ACK_RESPONSE")
    return expected
  }
}
