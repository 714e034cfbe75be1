/*
 * Collects the string codes carried by PrinterTransportError and recorded in each
 * PrinterConnectAttempt, so callers can match failures on fixed values instead of exception types
 * or messages.
 */
package com.cyritro.live.transport

/** Stable machine-readable failure codes. */
object PrinterErrorCodes {
    const val COMPANION_APP_TOOK_OVER = "PRINTER_COMPANION_APP_TOOK_OVER"
    const val JOB_MALFORMED = "PRINTER_JOB_MALFORMED"
    const val NOT_CONNECTED = "PRINTER_NOT_CONNECTED"
    const val DISCOVERY_ACTIVE = "PRINTER_DISCOVERY_ACTIVE"
    const val BLUETOOTH_UNAVAILABLE = "BLUETOOTH_UNAVAILABLE"
    const val BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED"
    const val BLUETOOTH_PERMISSION_REQUIRED = "BLUETOOTH_PERMISSION_REQUIRED"
    const val PERMISSION_DENIED = "PRINTER_PERMISSION_DENIED"
    const val SELECTED_PRINTER_MISSING = "PRINTER_SELECTED_MISSING"
    /**
     * PrinterConnector throws this before trying any rung when the device is not paired.
     */
    const val NOT_PAIRED = "PRINTER_NOT_PAIRED"
    const val SPP_INSECURE_FAILED = "PRINTER_SPP_INSECURE_FAILED"
    const val SPP_SECURE_FAILED = "PRINTER_SPP_SECURE_FAILED"
    const val RFCOMM_CHANNEL_FAILED = "PRINTER_RFCOMM_CHANNEL_FAILED"
    const val CONNECT_TIMEOUT = "PRINTER_CONNECT_TIMEOUT"
    const val WRITE_FAILED = "PRINTER_WRITE_FAILED"
    const val WRITE_TIMEOUT = "PRINTER_WRITE_TIMEOUT"

    /** Every rung of the connect ladder failed. */
    const val ALL_RUNGS_FAILED = "PRINTER_CONNECT_FAILED"
}
