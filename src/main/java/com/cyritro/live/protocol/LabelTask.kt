/*
 * Bundles one label job's identifiers, signature time window, size spec and typed payload,
 * together with its checksums, signature and canonical envelope string.
 */
package com.cyritro.live.protocol

/**
 * Only elements, templateId and templateRevision are nullable.
 */
data class LabelTask(
    val labelTaskId: String,
    val physicalJobId: String,
    val companyId: String,
    val deviceId: String,
    val signatureKeyId: String,
    val signatureIssuedAtMs: Long,
    val signatureExpiresAtMs: Long,
    val labelType: String,
    val spec: LabelSpec,
    val payload: LabelPayload,
    val elements: List<LabelElement>?,
    val templateId: String?,
    val templateRevision: Int?,
    val payloadChecksum: String,
    val envelopeChecksum: String,
    val payloadSignature: String,
    val canonicalEnvelope: String
)
