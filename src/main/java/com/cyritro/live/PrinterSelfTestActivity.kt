package com.cyritro.live

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyritro.live.print.LabelJobPlan
import com.cyritro.live.print.LabelRasterizer
import com.cyritro.live.transport.BluetoothSppTransport
import com.cyritro.live.transport.CompanionAppProbe
import com.cyritro.live.transport.LabelJobFormat
import com.cyritro.live.transport.LabelSender
import com.cyritro.live.transport.PrinterConnectAttempt
import com.cyritro.live.transport.PrinterErrorCodes
import com.cyritro.live.transport.PrinterTransportError
import com.cyritro.live.transport.SendStage

/**
 * Prints the 40 x 30 mm self-test label on a chosen bonded printer and shows each send stage, the
 * result with advice for its code, the connect attempts and the job's diagnostics.
 */
class PrinterSelfTestActivity : Activity() {

    private var device: BluetoothDevice? = null
    private var printing = false

    private lateinit var permissionNote: TextView
    private lateinit var deviceList: LinearLayout
    private lateinit var selected: TextView
    private lateinit var printButton: Button
    private lateinit var stage: TextView
    private lateinit var result: TextView
    private lateinit var attempts: TextView
    private lateinit var diagnostics: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    override fun onResume() {
        super.onResume()
        permissionNote.text =
            if (BluetoothSppTransport.hasPermission(this)) "" else getString(R.string.printer_permission_required)
    }

    private fun buildUi(): ScrollView {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        column.addView(TextView(this).apply { text = getString(R.string.printer_self_test_title) })
        column.addView(TextView(this).apply { text = getString(R.string.printer_self_test_intro) })
        column.addView(TextView(this).apply { text = getString(R.string.printer_self_test_no_paper_hint) })
        permissionNote = TextView(this)
        column.addView(permissionNote)
        column.addView(Button(this).apply {
            text = getString(R.string.printer_self_test_scan)
            setOnClickListener { scan() }
        })
        deviceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(deviceList)
        selected = TextView(this)
        column.addView(selected)
        printButton = Button(this).apply {
            text = getString(R.string.printer_self_test_print)
            isEnabled = false
            setOnClickListener { print() }
        }
        column.addView(printButton)
        stage = TextView(this)
        column.addView(stage)
        result = TextView(this)
        column.addView(result)
        attempts = TextView(this)
        column.addView(attempts)
        diagnostics = TextView(this)
        column.addView(diagnostics)
        return ScrollView(this).apply { addView(column) }
    }

    private fun scan() {
        deviceList.removeAllViews()
        val devices = try {
            BluetoothSppTransport.pairedPrinters(this)
        } catch (error: PrinterTransportError) {
            selected.text = error.code
            return
        }
        if (devices.isEmpty()) {
            selected.text = getString(R.string.printer_self_test_no_devices)
            return
        }
        for (candidate in devices) {
            val label = BluetoothSppTransport.displayName(this, candidate)
            deviceList.addView(Button(this).apply {
                text = "$label (${candidate.address})"
                setOnClickListener { select(candidate, label) }
            })
        }
    }

    private fun select(candidate: BluetoothDevice, label: String) {
        device = candidate
        printButton.isEnabled = !printing
        val warnings = CompanionAppProbe.warningKeys(this, candidate).map {
            getString(
                if (it == CompanionAppProbe.WARNING_ASSOCIATION) R.string.printer_warning_association
                else R.string.printer_warning_vendor_app
            )
        }
        selected.text = (listOf(
            getString(R.string.printer_self_test_selected, label),
            getString(R.string.printer_self_test_address, candidate.address),
        ) + warnings).joinToString("\n")
    }

    // Render, plan and send off the UI thread; each stage and the outcome are posted back.
    private fun print() {
        val target = device ?: return
        if (printing) return
        printing = true
        printButton.isEnabled = false
        result.text = ""
        attempts.text = ""
        diagnostics.text = ""
        val caption = getString(R.string.printer_self_test_label_caption)
        Thread({
            val started = System.currentTimeMillis()
            val job = runCatching {
                val bitmap = LabelRasterizer.renderSelfTest(WIDTH_MM, HEIGHT_MM, caption)
                LabelJobPlan(WIDTH_MM, HEIGHT_MM, bitmap.widthPx, bitmap.heightPx, 1).job(bitmap)
            }
            val outcome = job.mapCatching { bytes ->
                LabelSender(this, target) { sendStage -> runOnUiThread { stage.text = stageText(sendStage) } }.send(bytes)
            }
            val elapsedMs = System.currentTimeMillis() - started
            val tried = outcome.fold({ it.attempts }, { (it as? PrinterTransportError)?.attempts.orEmpty() })
            runOnUiThread {
                printing = false
                printButton.isEnabled = true
                result.text = outcome.fold({ receipt ->
                    getString(R.string.printer_self_test_ok) + "\n" + getString(
                        R.string.printer_self_test_sent, receipt.bytesSent, elapsedMs, receipt.rung.label(resources)
                    )
                }, { error ->
                    val code = (error as? PrinterTransportError)?.code ?: error.javaClass.simpleName
                    getString(R.string.printer_self_test_failed, code) + "\n" +
                        getString(R.string.printer_self_test_advice, getString(adviceFor(code)))
                })
                attempts.text = (listOf(getString(R.string.printer_self_test_attempts_title)) + tried.map {
                    getString(R.string.printer_self_test_attempt_line, it.rung.label(resources), it.code ?: "OK", it.elapsedMs, it.detail.orEmpty())
                }).joinToString("\n")
                job.getOrNull()?.let { showDiagnostics(it, tried) }
            }
        }, "cyritro-self-test").start()
    }

    private fun stageText(sendStage: SendStage): String = getString(
        when (sendStage) {
            SendStage.CONNECTING -> R.string.printer_self_test_connecting
            SendStage.SENDING -> R.string.printer_self_test_sending
            SendStage.DRAINING -> R.string.printer_self_test_draining
            SendStage.RETRYING -> R.string.printer_self_test_retrying
        }
    )

    private fun showDiagnostics(job: ByteArray, tried: List<PrinterConnectAttempt>) {
        diagnostics.text = listOf(
            getString(R.string.printer_self_test_diagnostics),
            getString(R.string.printer_self_test_channels, tried.joinToString(", ") { it.rung.name }),
            getString(R.string.printer_self_test_payload_head, LabelJobFormat.hex(job, 0, HEX_BYTES)),
            getString(R.string.printer_self_test_payload_tail, LabelJobFormat.hex(job, job.size - HEX_BYTES, HEX_BYTES)),
            LabelJobFormat.summary(job),
        ).joinToString("\n")
    }

    private fun adviceFor(code: String): Int = when (code) {
        PrinterErrorCodes.BLUETOOTH_DISABLED -> R.string.printer_advice_bluetooth_disabled
        PrinterErrorCodes.BLUETOOTH_UNAVAILABLE -> R.string.printer_advice_bluetooth_unavailable
        PrinterErrorCodes.BLUETOOTH_PERMISSION_REQUIRED, PrinterErrorCodes.PERMISSION_DENIED -> R.string.printer_advice_permission
        PrinterErrorCodes.NOT_PAIRED, PrinterErrorCodes.SELECTED_PRINTER_MISSING -> R.string.printer_advice_not_paired
        PrinterErrorCodes.DISCOVERY_ACTIVE -> R.string.printer_advice_discovery
        PrinterErrorCodes.CONNECT_TIMEOUT, PrinterErrorCodes.WRITE_TIMEOUT -> R.string.printer_advice_timeout
        PrinterErrorCodes.WRITE_FAILED, PrinterErrorCodes.NOT_CONNECTED -> R.string.printer_advice_write
        PrinterErrorCodes.COMPANION_APP_TOOK_OVER -> R.string.printer_advice_companion
        PrinterErrorCodes.ALL_RUNGS_FAILED, PrinterErrorCodes.SPP_INSECURE_FAILED,
        PrinterErrorCodes.SPP_SECURE_FAILED, PrinterErrorCodes.RFCOMM_CHANNEL_FAILED -> R.string.printer_advice_channel_busy
        else -> R.string.printer_advice_generic
    }

    private companion object {
        const val WIDTH_MM = 40.0
        const val HEIGHT_MM = 30.0
        const val HEX_BYTES = 32
    }
}
