/*
 * Parses JSON text into a tree of Json values by recursive descent. parse creates a Reader, whose
 * single shared index moves forward as readValue dispatches on the first non-whitespace character
 * to the object, array, string, literal or number reader. Each reader leaves the index just past
 * what it consumed. Any syntax error at any depth throws ProtocolException with
 * LabelContract.INVALID_SCHEMA, and parse also rejects anything but whitespace after the first
 * complete value.
 */
package com.cyritro.live.protocol

internal object JsonParser {
    fun parse(text: String): Json {
        val reader = Reader(text)
        val value = reader.readValue()
        reader.skipWhitespace()
        // Rejects trailing content. For example, "truex" reads true, stops at 'x' and fails here,
        // and "012" reads the number 0 and then fails on the leftover '1'.
        if (!reader.atEnd()) throw ProtocolException(LabelContract.INVALID_SCHEMA)
        return value
    }

    private class Reader(private val text: String) {
        /**
         * Position of the next unread character. Each reader starts on the character that was
         * dispatched on and stops one past its token, so callers can test the next delimiter
         * directly.
         */
        private var index = 0

        fun atEnd(): Boolean = index >= text.length

        fun skipWhitespace() {
            while (index < text.length && text[index].isJsonWhitespace()) {
                index += 1
            }
        }

        fun readValue(): Json {
            skipWhitespace()
            if (index >= text.length) throw ProtocolException(LabelContract.INVALID_SCHEMA)
            // Dispatch looks only at the first character and the chosen reader checks the rest, so
            // a 't' not followed by "rue" fails in readLiteral.
            return when (val ch = text[index]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> Json.Str(readString())
                't' -> readLiteral("true", Json.Bool(true))
                'f' -> readLiteral("false", Json.Bool(false))
                'n' -> readLiteral("null", Json.Null)
                else -> {
                    if (ch != '-' && ch !in '0'..'9') {
                        throw ProtocolException(LabelContract.INVALID_SCHEMA)
                    }
                    readNumber()
                }
            }
        }

        private fun readLiteral(literal: String, value: Json): Json {
            // Matches the whole literal in place, so a truncated "nul" at the end of the text
            // fails instead of reading past the end.
            if (!text.startsWith(literal, index)) throw ProtocolException(LabelContract.INVALID_SCHEMA)
            index += literal.length
            return value
        }

        private fun readObject(): Json {
            index += 1
            // LinkedHashMap keeps keys in first-seen order. A duplicate key replaces the earlier
            // value but keeps its original position.
            val values = LinkedHashMap<String, Json>()
            skipWhitespace()
            // Handles {} here so the loop can require a key after every comma, which makes a
            // trailing comma such as {"a":1,} fail.
            if (index < text.length && text[index] == '}') {
                index += 1
                return Json.Obj(values)
            }
            while (true) {
                skipWhitespace()
                if (index >= text.length || text[index] != '"') {
                    throw ProtocolException(LabelContract.INVALID_SCHEMA)
                }
                val key = readString()
                skipWhitespace()
                if (index >= text.length || text[index] != ':') {
                    throw ProtocolException(LabelContract.INVALID_SCHEMA)
                }
                index += 1
                // readValue skips its own leading whitespace, so a space after the colon needs no
                // extra skip here.
                values[key] = readValue()
                skipWhitespace()
                if (index >= text.length) throw ProtocolException(LabelContract.INVALID_SCHEMA)
                if (text[index] == ',') {
                    index += 1
                    continue
                }
                if (text[index] == '}') {
                    index += 1
                    return Json.Obj(values)
                }
                throw ProtocolException(LabelContract.INVALID_SCHEMA)
            }
        }

        private fun readArray(): Json {
            index += 1
            val values = mutableListOf<Json>()
            skipWhitespace()
            // Handles [] here because readValue rejects ']' as a value start, which also makes a
            // trailing comma such as [1,] fail.
            if (index < text.length && text[index] == ']') {
                index += 1
                return Json.Arr(values)
            }
            while (true) {
                values += readValue()
                skipWhitespace()
                if (index >= text.length) throw ProtocolException(LabelContract.INVALID_SCHEMA)
                if (text[index] == ',') {
                    index += 1
                    continue
                }
                if (text[index] == ']') {
                    index += 1
                    return Json.Arr(values)
                }
                throw ProtocolException(LabelContract.INVALID_SCHEMA)
            }
        }

        /**
         * Starts with the index on the opening quote and returns the decoded content with the
         * index just past the closing quote. Text that ends before a closing quote drops out of
         * the loop and throws.
         */
        private fun readString(): String {
            index += 1
            val builder = StringBuilder()
            while (index < text.length) {
                val ch = text[index]
                index += 1
                if (ch == '"') return builder.toString()
                if (ch == '\\') {
                    builder.append(readEscape())
                    continue
                }
                // Raw characters below U+0020, such as a literal newline, are rejected and must be
                // written as escapes like \n.
                if (ch < ' ') throw ProtocolException(LabelContract.INVALID_SCHEMA)
                builder.append(ch)
            }
            throw ProtocolException(LabelContract.INVALID_SCHEMA)
        }

        private fun readEscape(): Char {
            if (index >= text.length) throw ProtocolException(LabelContract.INVALID_SCHEMA)
            val escape = text[index]
            index += 1
            return when (escape) {
                '"', '\\', '/' -> escape
                'b' -> '\b'
                'f' -> '\u000c'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> readUnicodeEscape()
                else -> throw ProtocolException(LabelContract.INVALID_SCHEMA)
            }
        }

        private fun readUnicodeEscape(): Char {
            if (index + 4 > text.length) throw ProtocolException(LabelContract.INVALID_SCHEMA)
            var value = 0
            repeat(4) {
                val digit = Character.digit(text[index + it], 16)
                if (digit < 0) throw ProtocolException(LabelContract.INVALID_SCHEMA)
                value = value * 16 + digit
            }
            index += 4
            // Yields one UTF-16 unit. A character outside the BMP arrives as two consecutive
            // escapes, appended separately, that form the surrogate pair in the result.
            return value.toChar()
        }

        /**
         * Checks the number grammar without converting: optional minus, integer part, optional
         * fraction, optional exponent, and every digit run must be non-empty.
         */
        private fun readNumber(): Json {
            val start = index
            if (index < text.length && text[index] == '-') index += 1
            if (index >= text.length || text[index] !in '0'..'9') {
                throw ProtocolException(LabelContract.INVALID_SCHEMA)
            }
            // A leading zero ends the integer part, which leaves any following digit for the
            // caller to reject.
            if (text[index] == '0') {
                index += 1
            } else {
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
            if (index < text.length && text[index] == '.') {
                index += 1
                if (index >= text.length || text[index] !in '0'..'9') {
                    throw ProtocolException(LabelContract.INVALID_SCHEMA)
                }
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
            if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
                index += 1
                if (index < text.length && (text[index] == '+' || text[index] == '-')) index += 1
                if (index >= text.length || text[index] !in '0'..'9') {
                    throw ProtocolException(LabelContract.INVALID_SCHEMA)
                }
                while (index < text.length && text[index] in '0'..'9') index += 1
            }
            // Keeps the raw text, so -1.5E+3 is stored as "-1.5E+3", and conversion, range and
            // precision are left to whoever reads the Num.
            return Json.Num(text.substring(start, index))
        }
    }

    /**
     * Only these four characters count as whitespace. Other Unicode spaces are treated as
     * unexpected characters.
     */
    private fun Char.isJsonWhitespace(): Boolean =
        this == ' ' || this == '\t' || this == '\n' || this == '\r'
}
