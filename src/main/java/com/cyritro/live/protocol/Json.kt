package com.cyritro.live.protocol

/**
 * A JSON value as [JsonParser] builds it. Each reader returns the value when it is of the kind
 * asked for and throws [ProtocolException] with the given code otherwise.
 */
sealed class Json {
    /** Keys keep the order they were received or built in. */
    data class Obj(val entries: Map<String, Json>) : Json() {
        fun has(key: String): Boolean = entries.containsKey(key)
    }

    data class Arr(val items: List<Json>) : Json()

    data class Str(val value: String) : Json()

    /** [literal] is the number's text exactly as received. */
    data class Num(val literal: String) : Json()

    data class Bool(val value: Boolean) : Json()

    data object Null : Json()

    /** A key's value; only an object has keys. */
    operator fun get(key: String): Json? = obj().entries[key]

    fun obj(code: String = LabelContract.INVALID_SCHEMA): Obj = this as? Obj ?: throw ProtocolException(code)

    fun arr(code: String = LabelContract.INVALID_SCHEMA): List<Json> =
        (this as? Arr)?.items ?: throw ProtocolException(code)

    fun text(code: String = LabelContract.INVALID_SCHEMA): String =
        (this as? Str)?.value ?: throw ProtocolException(code)

    fun bool(code: String = LabelContract.INVALID_SCHEMA): Boolean =
        (this as? Bool)?.value ?: throw ProtocolException(code)

    fun number(code: String = LabelContract.INVALID_SCHEMA): Double =
        (this as? Num)?.literal?.toDoubleOrNull() ?: throw ProtocolException(code)

    /** Whole numbers only: "1.0" or "1e0" is not an int. */
    fun int(code: String = LabelContract.INVALID_SCHEMA): Int =
        (this as? Num)?.literal?.toIntOrNull() ?: throw ProtocolException(code)

    fun long(code: String = LabelContract.INVALID_SCHEMA): Long =
        (this as? Num)?.literal?.toLongOrNull() ?: throw ProtocolException(code)
}
