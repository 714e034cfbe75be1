package com.cyritro.live.print

/** The command sets the printers put on the wire: [TSPL] and [CPCL]. */
enum class LabelCommandSet { TSPL, CPCL }
