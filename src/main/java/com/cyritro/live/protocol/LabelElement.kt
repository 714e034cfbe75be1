/*
 * Models the elements placed on a label as a closed hierarchy, where every element shares an id, a
 * position, a size and a rotation, and each subclass adds its own content and styling. Because the
 * class is sealed, a `when` over an element can cover Text, Barcode and Shape without an else
 * branch.
 */
package com.cyritro.live.protocol

sealed class LabelElement {
    abstract val id: String
    abstract val xMm: Double
    abstract val yMm: Double
    abstract val widthMm: Double
    abstract val heightMm: Double
    abstract val rotation: Double

    /**
     * As data classes, equality and `copy` take in every constructor field, including id. Style
     * values such as align, overflow and borderStyle are plain strings, and nothing here limits
     * them to a fixed set.
     */
    data class Text(
        override val id: String,
        override val xMm: Double,
        override val yMm: Double,
        override val widthMm: Double,
        override val heightMm: Double,
        override val rotation: Double,
        val text: String,
        val fontFamily: String,
        val fontSizePt: Double,
        val fontWeight: Int,
        val align: String,
        val verticalAlign: String,
        val lineHeight: Double,
        val overflow: String,
        val italic: Boolean,
        val underline: Boolean,
        val color: String,
        val backgroundColor: String,
        val backgroundOpacity: Double,
        val paddingMm: Double,
        val borderWidthPt: Double,
        val borderStyle: String,
        val borderColor: String,
        val borderTop: Boolean,
        val borderRight: Boolean,
        val borderBottom: Boolean,
        val borderLeft: Boolean
    ) : LabelElement()

    /**
     * Holds only its text, with no symbology or styling fields.
     */
    data class Barcode(
        override val id: String,
        override val xMm: Double,
        override val yMm: Double,
        override val widthMm: Double,
        override val heightMm: Double,
        override val rotation: Double,
        val text: String
    ) : LabelElement()

    /**
     * kind is an unchecked string.
     */
    data class Shape(
        override val id: String,
        override val xMm: Double,
        override val yMm: Double,
        override val widthMm: Double,
        override val heightMm: Double,
        override val rotation: Double,
        val kind: String,
        val borderWidthPt: Double,
        val borderStyle: String,
        val borderColor: String
    ) : LabelElement()
}
