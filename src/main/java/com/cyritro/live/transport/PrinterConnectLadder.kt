package com.cyritro.live.transport

/** The rungs [PrinterConnector] tries, in order. */
object PrinterConnectLadder {
    fun plan(): List<PrinterConnectRung> = PrinterConnectRung.entries

    /** Null for a name no rung carries. */
    fun rungNamed(name: String): PrinterConnectRung? = PrinterConnectRung.entries.firstOrNull { it.name == name }
}
