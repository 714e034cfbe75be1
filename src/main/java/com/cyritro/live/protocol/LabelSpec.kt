/*
 * Holds a label's size in millimetres and in pixels; nothing here checks that the two agree.
 */
package com.cyritro.live.protocol

data class LabelSpec(val widthMm: Double, val heightMm: Double, val widthPx: Int, val heightPx: Int)
