/*
 * Holds shared size and time limits and regex patterns. Every pattern except CONTROL_CHARACTERS is
 * anchored with ^ and $, so a match covers the whole string. CONTROL_CHARACTERS finds a single
 * control character anywhere.
 */
package com.cyritro.live.protocol

/**
 * Stable constants and validation patterns of the label protocol.
 */
internal object LabelContract {
    const val INVALID_SCHEMA = "INVALID_SCHEMA"

    const val VERSION = 1
    /**
     * 16 * 1024 is 16384 bytes, and MAX_PAIRING_BYTES below is half that, 8192.
     */
    const val MAX_TASK_BYTES = 16 * 1024
    const val MAX_PAIRING_BYTES = 8 * 1024
    /**
     * 5 minutes is 300000 ms, and MAX_FUTURE_SKEW_MS below is 30000 ms.
     */
    const val MAX_TASK_LIFETIME_MS = 5L * 60L * 1000L
    const val MAX_FUTURE_SKEW_MS = 30L * 1000L
    const val MAX_LAYOUT_ELEMENTS = 40
    const val MINIMUM_VISIBLE_LABEL_MM = 0.01

    val HEX_SHA256 = Regex("^[a-f0-9]{64}$")
    val BASE64URL_ED25519_SIGNATURE = Regex("^[A-Za-z0-9_-]{86}$")
    /**
     * One leading letter or digit plus up to 159 more characters, so 1 to 160 characters in all.
     */
    val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9:_.-]{0,159}$")
    val CONTROL_CHARACTERS = Regex("[\\u0000-\\u001F\\u007F]")
    private val PRINTABLE_ASCII = Regex("^[\\x20-\\x7E]+$")
    val LOCATION_IDENTITY = Regex("^[a-f0-9]{32}$")
    val COLOR = Regex("^#[0-9a-fA-F]{6}$")

    const val LABEL_TYPE_CARGO_LOCATION = "CARGO_LOCATION"
    const val LABEL_TYPE_CUSTOMER_NAME = "CUSTOMER_NAME"
}
