package com.cyritro.live.transport

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * A [PrinterTransport] over one rung's RFCOMM socket: the SPP service record, insecure or secure,
 * or channel 1. Connect and write are bounded by [SocketWatchdogs].
 */
class BluetoothSppTransport(
    private val context: Context,
    private val device: BluetoothDevice,
    private val rung: PrinterConnectRung,
    private val connectTimeoutMs: Long,
) : PrinterTransport {
    private var socket: BluetoothSocket? = null

    override val label: String get() = rung.name

    override fun connect() {
        if (!hasPermission(context)) throw PrinterTransportError(PrinterErrorCodes.BLUETOOTH_PERMISSION_REQUIRED)
        val adapter = adapter(context) ?: throw PrinterTransportError(PrinterErrorCodes.BLUETOOTH_UNAVAILABLE)
        // An inquiry in progress slows RFCOMM connects down badly.
        if (adapter.isDiscovering && !adapter.cancelDiscovery()) {
            throw PrinterTransportError(PrinterErrorCodes.DISCOVERY_ACTIVE)
        }
        val created = try {
            open()
        } catch (e: IOException) {
            throw PrinterTransportError(rung.code, e)
        }
        socket = created
        SocketWatchdogs.run(connectTimeoutMs, PrinterErrorCodes.CONNECT_TIMEOUT, { created.close() }) {
            try {
                created.connect()
            } catch (e: IOException) {
                throw PrinterTransportError(rung.code, e)
            }
        }
    }

    private fun open(): BluetoothSocket = when (rung) {
        PrinterConnectRung.SPP_INSECURE -> device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        PrinterConnectRung.SPP_SECURE -> device.createRfcommSocketToServiceRecord(SPP_UUID)
        // createRfcommSocket is hidden; some printers only answer on channel 1.
        PrinterConnectRung.RFCOMM_CHANNEL -> device.javaClass
            .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, RFCOMM_CHANNEL) as BluetoothSocket
    }

    override fun write(bytes: ByteArray) = writeBounded(WRITE_TIMEOUT_MS) {
        it.write(bytes)
        it.flush()
    }

    override fun awaitDrain(millis: Long) {
        writeBounded(millis) { it.flush() }
        // The stack gives no word when the radio has sent the last bytes; closing at once can cut
        // the tail of the job off.
        Thread.sleep(minOf(millis, DRAIN_PAUSE_MS))
    }

    /** Runs [block] on the connected socket's stream, closing the socket if it outlasts [timeoutMs]. */
    private fun writeBounded(timeoutMs: Long, block: (OutputStream) -> Unit) {
        val out = connectedSocket().outputStream
        SocketWatchdogs.run(timeoutMs, PrinterErrorCodes.WRITE_TIMEOUT, ::close) {
            try {
                block(out)
            } catch (e: IOException) {
                throw PrinterTransportError(PrinterErrorCodes.WRITE_FAILED, e)
            }
        }
    }

    override fun close() {
        socket?.let { runCatching { it.close() } }
        socket = null
    }

    private fun connectedSocket(): BluetoothSocket =
        socket?.takeIf { it.isConnected } ?: throw PrinterTransportError(PrinterErrorCodes.NOT_CONNECTED)

    companion object {
        /** The Serial Port Profile's service record. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val RFCOMM_CHANNEL = 1
        private const val WRITE_TIMEOUT_MS = 30_000L
        private const val DRAIN_PAUSE_MS = 300L

        fun requiredPermissions(): List<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
            }

        fun hasPermission(context: Context): Boolean = requiredPermissions().all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

        /** The bonded devices; the printer must be paired in the system settings first. */
        @Throws(PrinterTransportError::class)
        fun pairedPrinters(context: Context): List<BluetoothDevice> {
            val adapter = adapter(context) ?: throw PrinterTransportError(PrinterErrorCodes.BLUETOOTH_UNAVAILABLE)
            if (!hasPermission(context)) throw PrinterTransportError(PrinterErrorCodes.BLUETOOTH_PERMISSION_REQUIRED)
            if (!adapter.isEnabled) throw PrinterTransportError(PrinterErrorCodes.BLUETOOTH_DISABLED)
            return adapter.bondedDevices.orEmpty().toList()
        }

        /** The device's name, or its address when it has none or the name may not be read. */
        fun displayName(context: Context, device: BluetoothDevice): String {
            val name = if (hasPermission(context)) runCatching { device.name }.getOrNull() else null
            return name?.takeIf { it.isNotBlank() } ?: device.address
        }

        fun isPaired(device: BluetoothDevice): Boolean =
            runCatching { device.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false)

        private fun adapter(context: Context): BluetoothAdapter? =
            context.getSystemService(BluetoothManager::class.java)?.adapter
    }
}
