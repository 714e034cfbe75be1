/*
 * Builds the JSON body that acknowledges a label task, taking its identifiers and checksums from a
 * LabelTask through forTask and adding the print outcome. toJson checks each field before writing
 * anything, then concatenates the JSON by hand.
 */
package com.cyritro.live.net

import com.cyritro.live.protocol.LabelContract
import com.cyritro.live.protocol.LabelTask
import com.cyritro.live.protocol.ProtocolException

/**
 * A label-task acknowledgement, serialized by [toJson]. It echoes the
 * identifiers and checksums of the task it acknowledges.
 * [physicalConfirmation] is always `false`.
 */
public data class LabelAcknowledgement(
    public val labelTaskId: String,
    public val physicalJobId: String,
    public val payloadChecksum: String,
    public val envelopeChecksum: String,
    public val outcome: PrintOutcome,
) {
    /**
     * It has a private setter and nothing in this class assigns it, so it stays false; toJson
     * writes it as a bare boolean.
     */
    public var physicalConfirmation: Boolean = false
        private set

    public fun toJson(): String {
        // Any failed check throws ProtocolException before output starts, so no partial JSON is
        // produced; the values are appended unescaped, relying on these patterns.
        if (!LabelContract.SAFE_ID.matches(labelTaskId)) throw ProtocolException("INVALID_LABEL_TASK_ID")
        if (!LabelContract.SAFE_ID.matches(physicalJobId)) throw ProtocolException("INVALID_PHYSICAL_JOB_ID")
        if (!LabelContract.HEX_SHA256.matches(payloadChecksum)) throw ProtocolException("INVALID_CHECKSUM")
        if (!LabelContract.HEX_SHA256.matches(envelopeChecksum)) throw ProtocolException("INVALID_CHECKSUM")
        return buildString {
            append('{')
            append("\"version\":1,")
            append("\"labelTaskId\":\"").append(labelTaskId).append("\",")
            append("\"physicalJobId\":\"").append(physicalJobId).append("\",")
            append("\"payloadChecksum\":\"").append(payloadChecksum).append("\",")
            append("\"envelopeChecksum\":\"").append(envelopeChecksum).append("\",")
            // The outcome's wire value is written without any check here.
            append("\"status\":\"").append(outcome.wire).append("\",")
            append("\"physicalConfirmation\":").append(physicalConfirmation)
            append('}')
        }
    }

    public companion object {
        /**
         * Copies the four values straight from the task; malformed ones are rejected later by
         * toJson, not here.
         */
        public fun forTask(task: LabelTask, outcome: PrintOutcome): LabelAcknowledgement =
            LabelAcknowledgement(
                labelTaskId = task.labelTaskId,
                physicalJobId = task.physicalJobId,
                payloadChecksum = task.payloadChecksum,
                envelopeChecksum = task.envelopeChecksum,
                outcome = outcome,
            )
    }
}
