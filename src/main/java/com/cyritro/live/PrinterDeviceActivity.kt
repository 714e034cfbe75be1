/*
 * An Android screen that builds its own views in code and lets an operator pair the installation,
 * pick a bonded Bluetooth printer and run the print worker. Pairing sends the typed code and the
 * installation id through CyritroApiClient on a background thread, then saves the result in
 * EncryptedDeviceStore. Choosing a printer and pairing each try to start PrinterWorkerService,
 * which starts only once both a pairing and a printer address are saved. Worker status is read
 * from LabelPrintRuntime as a snapshot at creation, and through a listener while the screen is
 * visible. Every action that writes to the store does nothing when the store could not be opened.
 */
package com.cyritro.live

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyritro.live.device.EncryptedDeviceStore
import com.cyritro.live.net.ApiException
import com.cyritro.live.net.CyritroApiClient
import com.cyritro.live.protocol.PairingState
import com.cyritro.live.protocol.ProtocolException
import com.cyritro.live.transport.BluetoothSppTransport
import com.cyritro.live.transport.PrinterConnectLadder
import com.cyritro.live.transport.PrinterTransportError
import com.cyritro.live.worker.ClaimLoopState
import com.cyritro.live.worker.ClaimLoopStatus
import com.cyritro.live.worker.LabelPrintRuntime
import com.cyritro.live.worker.PrinterWorkerService
import java.util.Date

/**
 * Operation console for the print worker.
 *
 * It pairs the device with a pairing code, remembers which Bluetooth printer to
 * drive, and starts or stops [PrinterWorkerService]. Worker status arrives as
 * [ClaimLoopStatus] from [LabelPrintRuntime].
 */
class PrinterDeviceActivity : Activity() {

    /**
     * Null when the store constructor threw in onCreate; the refresh methods then show the
     * unpaired and no-printer texts instead of failing.
     */
    private var store: EncryptedDeviceStore? = null

    private lateinit var pairCode: EditText
    private lateinit var pairButton: Button
    private lateinit var unpairButton: Button
    private lateinit var pairStatus: TextView
    private lateinit var deviceList: LinearLayout
    private lateinit var printerStatus: TextView
    private lateinit var workerButton: Button
    private lateinit var workerState: TextView
    private lateinit var lastResult: TextView

    /**
     * Kept in a field so the same lambda instance is passed to both addListener and
     * removeListener; runOnUiThread moves the view updates onto the UI thread whichever thread the
     * runtime notifies from.
     */
    private val statusListener: (ClaimLoopStatus) -> Unit = { status ->
        runOnUiThread { renderStatus(status) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching turns any failure while opening the store into null, so the screen still
        // opens.
        store = runCatching { EncryptedDeviceStore(applicationContext) }.getOrNull()
        // Must run before the refresh calls below, because they write to lateinit views that
        // buildUi assigns.
        setContentView(buildUi())
        requestPermissions()
        refreshPairing()
        refreshPrinter()
        // The listener is only registered in onStart, so the current snapshot is rendered here to
        // fill the worker fields at once.
        renderStatus(LabelPrintRuntime.status)
        // Comes after refreshPairing so this message replaces the unpaired text it wrote.
        if (store == null) {
            pairStatus.text = getString(R.string.printer_device_store_failed)
        }
    }

    // Observe the runtime only while the screen is visible.
    override fun onStart() {
        super.onStart()
        LabelPrintRuntime.addListener(statusListener)
    }

    override fun onStop() {
        LabelPrintRuntime.removeListener(statusListener)
        super.onStop()
    }

    private fun buildUi(): ScrollView {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        column.addView(TextView(this).apply { text = getString(R.string.printer_device_title) })
        column.addView(TextView(this).apply { text = getString(R.string.printer_device_intro) })

        column.addView(section(getString(R.string.printer_device_bind_section)))
        pairCode = EditText(this).apply {
            // The caps flag only asks the keyboard for capitals; pair() still uppercases whatever
            // is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            hint = getString(R.string.printer_device_pair_code_hint)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        column.addView(pairCode)
        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Inside this apply, this is the LinearLayout, so the activity is named explicitly as
            // the Button's Context.
            pairButton = Button(this@PrinterDeviceActivity).apply {
                text = getString(R.string.printer_device_pair_button)
                setOnClickListener { pair() }
            }
            unpairButton = Button(this@PrinterDeviceActivity).apply {
                text = getString(R.string.printer_device_unpair_button)
                setOnClickListener { unpair() }
            }
            // Width 0 with weight 1 on both buttons splits the row evenly between them.
            addView(pairButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(unpairButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        pairStatus = TextView(this)
        column.addView(pairStatus)

        column.addView(section(getString(R.string.printer_device_printer_section)))
        column.addView(TextView(this).apply { text = getString(R.string.printer_device_printer_help) })
        column.addView(Button(this).apply {
            text = getString(R.string.printer_self_test_scan)
            setOnClickListener { scanPrinters() }
        })
        deviceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(deviceList)
        printerStatus = TextView(this)
        column.addView(printerStatus)

        column.addView(section(getString(R.string.printer_device_worker_section)))
        workerButton = Button(this).apply {
            setOnClickListener { toggleWorker() }
        }
        column.addView(workerButton)
        workerState = TextView(this)
        column.addView(workerState)
        lastResult = TextView(this)
        column.addView(lastResult)
        column.addView(TextView(this).apply { text = getString(R.string.printer_device_no_paper_note) })

        column.addView(Button(this).apply {
            text = getString(R.string.printer_self_test_title)
            setOnClickListener { startActivity(Intent(this@PrinterDeviceActivity, PrinterSelfTestActivity::class.java)) }
        })
        return ScrollView(this).apply { addView(column) }
    }

    private fun section(title: String): TextView = TextView(this).apply { text = title }

    private fun requestPermissions() {
        // Collects only permissions not yet granted, so an app that already holds all of them
        // makes no request.
        val needed = buildList {
            BluetoothSppTransport.requiredPermissions().forEach { permission ->
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) add(permission)
            }
            // Notifications need a runtime permission on API 33+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Skipped when nothing is missing; the request code tags this request in the permission
        // result callback.
        if (needed.isNotEmpty()) requestPermissions(needed.toTypedArray(), REQUEST_PERMISSIONS)
    }

    /**
     * Blocks a second pairing request while one is in flight; it is read and written only on the
     * UI thread.
     */
    private var pairing = false

    // Exchange the code off the UI thread and report the outcome as a code.
    private fun pair() {
        val deviceStore = store ?: return
        if (pairing) return
        // Example: " ab 12 cd " trims to "ab 12 cd", uppercases to "AB 12 CD" and loses its spaces
        // to "AB12CD".
        val code = pairCode.text.toString().trim().uppercase().replace(" ", "")
        if (code.isEmpty()) {
            pairStatus.text = getString(R.string.printer_device_pair_code_required)
            return
        }
        pairing = true
        pairButton.isEnabled = false
        pairStatus.text = getString(R.string.printer_device_pairing)
        // The network call runs on a named thread so it stays off the UI thread; runCatching turns
        // any exception into a failed Result for the fold below.
        Thread({
            val result = runCatching { CyritroApiClient().pair(code, deviceStore.installationId()) }
            runOnUiThread {
                pairing = false
                pairButton.isEnabled = true
                result.fold({ state ->
                    deviceStore.savePairing(state)
                    refreshPairing()
                    // refreshPairing has just written the paired state, so the success line is put
                    // in front of it rather than replacing it.
                    pairStatus.text = getString(R.string.printer_device_pair_success) + "\n" + pairStatus.text
                    // Start the worker right away if a printer is already chosen.
                    startWorkerIfReady(deviceStore)
                }, { error ->
                    pairStatus.text = getString(
                        R.string.printer_device_pair_failed,
                        pairingFailureCode(error)
                    )
                })
            }
        }, "cyritro-pair").start()
    }

    private fun unpair() {
        // With no store the service is still stopped, while the store writes are skipped.
        store?.clearPairing()
        // Stop the worker and clear the saved intent to run it.
        PrinterWorkerService.stop(this)
        store?.saveWorkerEnabled(false)
        pairCode.setText("")
        pairStatus.text = getString(R.string.printer_device_unpaired)
        refreshPairing()
    }

    private fun scanPrinters() {
        // Clearing first keeps a rescan from adding a second set of buttons.
        deviceList.removeAllViews()
        val devices = try {
            BluetoothSppTransport.pairedPrinters(this)
        } catch (error: PrinterTransportError) {
            printerStatus.text = getString(R.string.printer_device_printer_failed, error.code)
            return
        }
        if (devices.isEmpty()) {
            printerStatus.text = getString(R.string.printer_self_test_no_devices)
            return
        }
        for (device in devices) {
            val label = BluetoothSppTransport.displayName(this, device)
            deviceList.addView(Button(this).apply {
                // The address is shown beside the name so printers with the same name can be told
                // apart.
                text = "$label (${device.address})"
                setOnClickListener { select(device, label) }
            })
        }
    }

    private fun select(device: BluetoothDevice, label: String) {
        val deviceStore = store ?: return
        // The address is saved whether or not the device is paired; startWorkerIfReady decides
        // whether the worker can run yet.
        deviceStore.savePrinterAddress(device.address)
        printerStatus.text = getString(R.string.printer_device_selected, label, device.address)
        // Start the worker right away if the device is already paired.
        startWorkerIfReady(deviceStore)
    }

    private fun toggleWorker() {
        val deviceStore = store ?: return
        // Running is judged from the runtime's last status, not by asking the service.
        if (workerRunning()) {
            PrinterWorkerService.stop(this)
            deviceStore.saveWorkerEnabled(false)
            workerState.text = getString(R.string.printer_device_state, getString(R.string.printer_state_stopped))
            refreshWorkerButton()
            return
        }
        // When start is refused, startWorkerIfReady has already said in the pairing or printer
        // field what is missing; this also marks the worker line as blocked.
        if (!startWorkerIfReady(deviceStore)) {
            workerState.text = getString(R.string.printer_device_start_blocked)
        }
    }

    // Starts the worker once pairing and a printer are both present, and
    // reports which one is missing otherwise.
    private fun startWorkerIfReady(deviceStore: EncryptedDeviceStore): Boolean {
        val state = deviceStore.loadPairing()
        if (state == null) {
            pairStatus.text = getString(R.string.printer_device_start_needs_pairing)
            return false
        }
        if (deviceStore.printerAddress() == null) {
            printerStatus.text = getString(R.string.printer_device_start_needs_printer)
            return false
        }
        // The enabled flag is saved only after the start call, and only on this path, so a refused
        // start leaves the stored flag as it was.
        PrinterWorkerService.start(this)
        deviceStore.saveWorkerEnabled(true)
        refreshWorkerButton()
        return true
    }

    private fun refreshPairing() {
        val paired = store?.loadPairing()
        unpairButton.isEnabled = paired != null
        // The expiry line is shown only when a pairing is saved.
        pairStatus.text = when {
            paired == null -> getString(R.string.printer_device_pair_state_unpaired)
            else -> getString(R.string.printer_device_pair_state_paired, paired.deviceId) +
                "\n" + getString(R.string.printer_device_token_expires, expiryText(paired))
        }
    }

    private fun refreshPrinter() {
        val address = store?.printerAddress()
        printerStatus.text = if (address == null) {
            getString(R.string.printer_device_not_selected)
        } else {
            getString(R.string.printer_device_selected_address, address)
        }
    }

    private fun refreshWorkerButton() {
        val running = workerRunning()
        workerButton.text = getString(
            if (running) R.string.printer_device_worker_stop else R.string.printer_device_worker_start
        )
    }

    /**
     * The button label is refreshed on every status, so it follows worker changes made outside
     * this screen.
     */
    private fun renderStatus(status: ClaimLoopStatus) {
        refreshWorkerButton()
        workerState.text = getString(R.string.printer_device_state, stateName(status.state))
        // When the worker is stopped, show the last persisted result if there is one.
        val shown = if (status.state == ClaimLoopState.STOPPED) {
            // Passes null when there is no store; if nothing decodes, the live STOPPED status is
            // shown, which gives the no-result text.
            ClaimLoopStatus.decode(store?.lastResult()) ?: status
        } else {
            status
        }
        lastResult.text = getString(R.string.printer_device_last_result, resultText(shown))
    }

    private fun stateName(state: ClaimLoopState): String = getString(
        when (state) {
            ClaimLoopState.STOPPED -> R.string.printer_state_stopped
            ClaimLoopState.UNPAIRED -> R.string.printer_state_unpaired
            ClaimLoopState.NO_PRINTER -> R.string.printer_state_no_printer
            ClaimLoopState.WAITING -> R.string.printer_state_waiting
            ClaimLoopState.PRINTING -> R.string.printer_state_printing
            ClaimLoopState.SENT -> R.string.printer_state_sent
            ClaimLoopState.UNKNOWN -> R.string.printer_state_unknown
            ClaimLoopState.FAILED -> R.string.printer_state_failed
            ClaimLoopState.CHECK_FAILED -> R.string.printer_state_check_failed
            ClaimLoopState.ERROR -> R.string.printer_state_error
        }
    )

    /**
     * Only the result states have text; STOPPED, UNPAIRED, NO_PRINTER, WAITING and PRINTING all
     * show the no-result string.
     */
    private fun resultText(status: ClaimLoopStatus): String = when (status.state) {
        ClaimLoopState.SENT -> getString(
            R.string.printer_result_sent,
            status.bytes,
            status.elapsedMs,
            channelName(status.channel)
        )
        ClaimLoopState.UNKNOWN -> getString(R.string.printer_result_unknown, status.detail ?: "")
        ClaimLoopState.FAILED -> getString(R.string.printer_result_failed, status.detail ?: "")
        ClaimLoopState.CHECK_FAILED -> getString(R.string.printer_result_check_failed, status.detail ?: "")
        ClaimLoopState.ERROR -> getString(R.string.printer_result_error, status.detail ?: "")
        else -> getString(R.string.printer_result_none)
    }

    private fun channelName(channel: String?): String {
        // A status with no channel is labelled as the classic connection.
        channel ?: return getString(R.string.printer_self_test_channel_classic)
        // A name that throws or matches no rung is shown as the raw channel string.
        val rung = runCatching { PrinterConnectLadder.rungNamed(channel) }.getOrNull()
        return if (rung == null) {
            channel
        } else {
            rung.label(resources)
        }
    }

    private fun expiryText(state: PairingState): String {
        // Date and time are formatted separately with the device's own formats and then joined
        // with a space.
        val date = DateFormat.getDateFormat(this).format(Date(state.tokenExpiresAtMs))
        val time = DateFormat.getTimeFormat(this).format(Date(state.tokenExpiresAtMs))
        return "$date $time"
    }

    /**
     * Any state other than STOPPED counts as running, so UNPAIRED, NO_PRINTER and ERROR give a
     * Stop button and a toggle that stops the service.
     */
    private fun workerRunning(): Boolean = LabelPrintRuntime.status.state != ClaimLoopState.STOPPED

    /**
     * HTTP 401, 409 and 429 map to fixed codes, for example a 429 shows RATE_LIMITED; other API
     * statuses and protocol errors show their own code, and any other exception shows its class's
     * simple name.
     */
    private fun pairingFailureCode(error: Throwable): String = when (error) {
        is ApiException -> when (error.status) {
            401 -> "PAIRING_CODE_INVALID_OR_EXPIRED"
            409 -> "INSTALLATION_ALREADY_PAIRED"
            429 -> "RATE_LIMITED"
            else -> error.code
        }
        is ProtocolException -> error.code
        else -> error.javaClass.simpleName
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 4201
    }
}
