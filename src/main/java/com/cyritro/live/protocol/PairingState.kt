package com.cyritro.live.protocol

/**
 * The credentials a pairing gives the device: its ids, the bearer token with its expiry in
 * epoch milliseconds, and the key that signs its label tasks.
 */
data class PairingState(
    val deviceId: String,
    val companyId: String,
    val deviceToken: String,
    val tokenExpiresAtMs: Long,
    val signingKeyId: String,
    val signingPublicKeyPem: String,
)
