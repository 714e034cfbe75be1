package com.cyritro.live.worker

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.cyritro.live.device.EncryptedDeviceStore
import com.cyritro.live.net.JournalBegin
import com.cyritro.live.net.LabelPrintJournal
import com.cyritro.live.net.PrintOutcome
import com.cyritro.live.print.LabelJobPlanner
import com.cyritro.live.print.LabelRasterizer
import com.cyritro.live.protocol.LabelTask
import com.cyritro.live.transport.BluetoothSppTransport
import com.cyritro.live.transport.LabelSender
import com.cyritro.live.transport.PrinterErrorCodes
import com.cyritro.live.transport.PrinterTransportError

/**
 * Journal→print→evidence path: each label task is journaled, rendered and
 * sent to the selected bonded printer.
 */
class AndroidLabelPrinter(
    private val context: Context,
    private val store: EncryptedDeviceStore,
    private val journal: LabelPrintJournal,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : LabelPrinter {

  override fun isReady(): Boolean = resolveDevice() != null

  override fun print(task: LabelTask): PrintAttempt {
    // Durable begin BEFORE any Bluetooth write; an already reported job
    // returns its recorded attempt instead of printing again.
    val precheck = journal.begin(
        task.physicalJobId,
        task.labelTaskId,
        task.payloadChecksum,
    )
    // A replayed attempt reuses the recorded outcome, bytes and channel, and nothing is sent to
    // the printer.
    if (precheck is JournalBegin.AlreadyReported) {
      val prior = precheck.record
      return PrintAttempt(
          prior.outcome,
          prior.bytes,
          prior.elapsedMs,
          prior.channel,
          prior.detail,
          replayed = true,
      )
    }

    val device = resolveDevice()
    // t0 is taken after device resolution, so elapsed time covers only rendering and sending, and
    // is near zero on the missing-printer path.
    val t0 = nowMs()
    if (device == null) {
      val elapsed = nowMs() - t0
      // Every exit after begin records a completion in the journal, so a begun job is never left
      // open by this method.
      journal.complete(task.physicalJobId, PrintOutcome.FAILED_BEFORE_SPOOL, 0, elapsed, null, PrinterErrorCodes.SELECTED_PRINTER_MISSING)
      return PrintAttempt(PrintOutcome.FAILED_BEFORE_SPOOL, 0, elapsed, null, PrinterErrorCodes.SELECTED_PRINTER_MISSING)
    }

    var receipt: LabelSender.Receipt? = null
    // Rendering and planning sit inside the try, so their failures are journaled as failed before
    // spool rather than propagating.
    return try {
      val page = LabelRasterizer.render(task)
      val firmwareJob = LabelJobPlanner.plan(task).job(page)
      val sender = LabelSender(context, device)
      receipt = sender.send(firmwareJob)
      val elapsed = nowMs() - t0
      journal.complete(
          task.physicalJobId, PrintOutcome.SPOOL_ACCEPTED, receipt.bytesSent,
          elapsed, receipt.rung.name, null,
      )
      PrintAttempt(
          PrintOutcome.SPOOL_ACCEPTED, receipt.bytesSent, elapsed,
          receipt.rung.name, null,
      )
    } catch (e: PrinterTransportError) {
      val elapsed = nowMs() - t0
      // Conservative: anything that may have reached the write path is
      // Unknown After Spool.
      val outcome = if (mayHaveStarted(e.code)) {
        PrintOutcome.UNKNOWN_AFTER_SPOOL
      } else {
        PrintOutcome.FAILED_BEFORE_SPOOL
      }
      // Byte count is recorded as zero even when the outcome is unknown after spool.
      journal.complete(task.physicalJobId, outcome, 0, elapsed, null, e.code)
      PrintAttempt(outcome, 0, elapsed, null, e.code)
    } catch (e: Exception) {
      val elapsed = nowMs() - t0
      // The exception's simple class name becomes the detail code, for example
      // IllegalStateException.
      val code = e.javaClass.simpleName
      // Non-transport failures are recorded as failed before spool, unless the label was already
      // sent: then it stays spool-accepted, so a retry replays it instead of printing it twice.
      val outcome = if (receipt != null) PrintOutcome.SPOOL_ACCEPTED else PrintOutcome.FAILED_BEFORE_SPOOL
      journal.complete(task.physicalJobId, outcome, receipt?.bytesSent ?: 0, elapsed, receipt?.rung?.name, code)
      PrintAttempt(outcome, receipt?.bytesSent ?: 0, elapsed, receipt?.rung?.name, code)
    }
  }

  /** Codes meaning bytes may already have been handed to a transport write. */
  private fun mayHaveStarted(code: String): Boolean =
      when (code) {
        PrinterErrorCodes.WRITE_FAILED,
        PrinterErrorCodes.WRITE_TIMEOUT,
        PrinterErrorCodes.COMPANION_APP_TOOK_OVER -> true
        else -> false
      }

  // Returns null for a missing address, missing permission, no or disabled adapter, an address the
  // adapter rejects, or a device that is not bonded.
  private fun resolveDevice(): BluetoothDevice? {
    val address = store.printerAddress() ?: return null
    if (!BluetoothSppTransport.hasPermission(context)) return null
    val adapter =
        context.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
    if (!adapter.isEnabled) return null
    // runCatching turns a rejected address into null instead of an exception.
    val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return null
    return if (device.bondState == BluetoothDevice.BOND_BONDED) device else null
  }
}
