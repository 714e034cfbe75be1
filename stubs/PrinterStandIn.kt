// Stand-in for the Bluetooth TSPL label printer: a printer bonded to Robolectric's adapter whose SPP
// socket takes what the app writes, parses the TSPL job (SIZE, BITMAP, PRINT) and prints each label's
// raster to a PNG file, saying so on standard output. With `refuseConnect` (system property
// printer.refuse=true) it refuses every connect.
package com.cyritro.live.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

object PrinterStandIn {
    const val NAME = "TSPL Label Printer"
    const val ADDRESS = "66:22:5A:00:10:01"

    @Volatile
    var refuseConnect = System.getProperty("printer.refuse") == "true"

    /** Every job the printer took, as received, in order. */
    val jobs = CopyOnWriteArrayList<ByteArray>()

    /** The PNG of each printed label, in order. */
    val labels = CopyOnWriteArrayList<File>()

    private val outputDir = File(System.getProperty("printer.out", "target/printer"))

    /** Turns Bluetooth on and bonds the printer, as a phone paired with it in the settings would be. */
    fun bond(context: Context): BluetoothDevice {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val shadowAdapter = Shadow.extract<ShadowBluetoothAdapter>(adapter)
        shadowAdapter.setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(NAME)
            setBondState(BluetoothDevice.BOND_BONDED)
        }
        shadowAdapter.setBondedDevices(setOf(device))
        return device
    }

    internal fun serve(input: InputStream) {
        Thread({
            try {
                // Takes one job per connection and then stops reading, where a printer keeps
                // reading the link for further jobs.
                val job = readJob(input)
                jobs += job
                printLabel(job)
            } catch (e: IOException) {
                println("printer: connection ended before PRINT (${e.message})")
            }
        }, "printer-stand-in").apply { isDaemon = true }.start()
    }

    /** Reads command lines up to PRINT; the BITMAP line's raw rows are read by the size it declares. */
    private fun readJob(input: InputStream): ByteArray {
        val job = ByteArrayOutputStream()
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) throw IOException("end of stream")
            job.write(next)
            line.write(next)
            val text = line.toString(Charsets.ISO_8859_1)
            if (text.startsWith("BITMAP ") && text.count { it == ',' } == 5) {
                val fields = text.removePrefix("BITMAP ").split(',')
                val rows = input.readNBytes(fields[2].trim().toInt() * fields[3].trim().toInt())
                job.write(rows)
                line.reset()
            } else if (text.endsWith("\r\n")) {
                line.reset()
                if (text.startsWith("PRINT")) return job.toByteArray()
            }
        }
    }

    private fun printLabel(job: ByteArray) {
        val text = job.toString(Charsets.ISO_8859_1)
        val header = Regex("BITMAP (\\d+),(\\d+),(\\d+),(\\d+),(\\d+),").find(text)
            ?: return println("printer: job without BITMAP ignored")
        val (x, y, widthBytes, height) = header.destructured.toList().take(4).map { it.toInt() }
        val start = header.range.last + 1
        // Only the first BITMAP is drawn and every other command is ignored, where a real TSPL
        // printer renders TEXT, BAR and the rest and sizes the label by SIZE.
        val image = BufferedImage(x + widthBytes * 8, y + height, BufferedImage.TYPE_BYTE_BINARY)
        for (row in 0 until height) {
            for (col in 0 until widthBytes * 8) {
                val byte = job[start + row * widthBytes + col / 8].toInt()
                // A clear bit burns a dot.
                val burned = (byte shr (7 - col % 8)) and 1 == 0
                image.setRGB(x + col, y + row, if (burned) 0x000000 else 0xFFFFFF)
            }
        }
        outputDir.mkdirs()
        val file = File(outputDir, "label-${labels.size + 1}.png")
        ImageIO.write(image, "png", file)
        labels += file
        val size = Regex("SIZE ([^\\r]+)").find(text)?.groupValues?.get(1)
        println("printer: printed a $size label (${image.width} x ${image.height} dots) to $file")
    }
}

/** The printer's end of every RFCOMM socket the app opens to it. */
@Implements(BluetoothSocket::class)
class PrinterSocketShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        if (PrinterStandIn.refuseConnect) throw IOException("the printer refused the connection")
        super.connect()
        PrinterStandIn.serve(outputStreamSink)
    }
}
