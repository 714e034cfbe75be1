package com.cyritro.live.protocol

import java.security.MessageDigest

/**
 * The canonical form that checksums and signatures cover: object keys sorted, no whitespace,
 * strings escaped as JSON.stringify escapes them, numbers written as their received literal.
 */
object CanonicalJson {
    fun canonicalize(value: Json): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: Json) {
        when (value) {
            is Json.Obj -> {
                out.append('{')
                value.entries.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    writeString(out, key)
                    out.append(':')
                    write(out, value.entries.getValue(key))
                }
                out.append('}')
            }
            is Json.Arr -> {
                out.append('[')
                value.items.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            is Json.Str -> writeString(out, value.value)
            is Json.Num -> out.append(value.literal)
            is Json.Bool -> out.append(value.value)
            Json.Null -> out.append("null")
        }
    }

    private fun writeString(out: StringBuilder, text: String) {
        out.append('"')
        for (ch in text) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000c' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (ch < ' ') out.append("\\u%04x".format(ch.code)) else out.append(ch)
            }
        }
        out.append('"')
    }

    /** Lowercase hex SHA-256 of the text's UTF-8 bytes. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /** A number as JavaScript writes it: 50.0 is "50", 50.5 is "50.5". */
    fun jsNumberToString(value: Double): String =
        if (value == Math.rint(value) && Math.abs(value) < 1e21) value.toLong().toString() else value.toString()
}
