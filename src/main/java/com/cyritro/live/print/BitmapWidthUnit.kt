package com.cyritro.live.print

/**
 * The unit the width of the raster is given in when it is sent to the printer: bytes of eight
 * dots, or single dots.
 */
enum class BitmapWidthUnit { BYTES, DOTS }
