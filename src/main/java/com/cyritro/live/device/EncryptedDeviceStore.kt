/*
 * Keeps pairing credentials, an installation id, the printer address, the last result text, a
 * worker flag and the journal text in one EncryptedSharedPreferences file. Key names are encrypted
 * with AES256-SIV and values with AES256-GCM under a master key from MasterKeys. Every write goes
 * through apply(), so it is queued in the background rather than written before the method
 * returns.
 */
package com.cyritro.live.device

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.cyritro.live.net.JournalStore
import com.cyritro.live.protocol.PairingState
import java.util.UUID

class EncryptedDeviceStore(context: Context) : JournalStore {
  /**
   * The application context is used so the store never holds on to an Activity.
   */
  private val prefs = create(context.applicationContext)

  fun loadPairing(): PairingState? {
    // Any one of the five strings missing means the device counts as unpaired.
    val deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: return null
    val companyId = prefs.getString(KEY_COMPANY_ID, null) ?: return null
    val token = prefs.getString(KEY_DEVICE_TOKEN, null) ?: return null
    val keyId = prefs.getString(KEY_SIGNING_KEY_ID, null) ?: return null
    val publicKey = prefs.getString(KEY_SIGNING_PUBLIC_KEY, null) ?: return null
    // A missing expiry reads as 0, so it also yields null.
    val expiresAt = prefs.getLong(KEY_TOKEN_EXPIRES_AT, 0L)
    if (expiresAt <= 0) return null
    return PairingState(deviceId, companyId, token, expiresAt, keyId, publicKey)
  }

  /**
   * All six fields go into one editor, so a single apply commits them together; the state is not
   * checked first, so an expiry of 0 is saved but later loads as null.
   */
  fun savePairing(state: PairingState) {
    prefs.edit()
      .putString(KEY_DEVICE_ID, state.deviceId)
      .putString(KEY_COMPANY_ID, state.companyId)
      .putString(KEY_DEVICE_TOKEN, state.deviceToken)
      .putString(KEY_SIGNING_KEY_ID, state.signingKeyId)
      .putString(KEY_SIGNING_PUBLIC_KEY, state.signingPublicKeyPem)
      .putLong(KEY_TOKEN_EXPIRES_AT, state.tokenExpiresAtMs)
      .apply()
  }

  /**
   * Also drops the last result, but keeps the installation id, printer address, worker flag and
   * journal.
   */
  fun clearPairing() {
    prefs.edit()
      .remove(KEY_DEVICE_ID)
      .remove(KEY_COMPANY_ID)
      .remove(KEY_DEVICE_TOKEN)
      .remove(KEY_SIGNING_KEY_ID)
      .remove(KEY_SIGNING_PUBLIC_KEY)
      .remove(KEY_TOKEN_EXPIRES_AT)
      .remove(KEY_LAST_RESULT)
      .apply()
  }

  /**
   * Created once as "android-" plus a random UUID, then returned unchanged; clearPairing does not
   * remove it.
   */
  fun installationId(): String {
    prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
    val value = "android-${UUID.randomUUID()}"
    prefs.edit().putString(KEY_INSTALLATION_ID, value).apply()
    return value
  }

  fun printerAddress(): String? = prefs.getString(KEY_PRINTER_ADDRESS, null)

  fun savePrinterAddress(address: String?) {
    // A null address removes the key instead of storing a null value.
    prefs.edit().let { editor ->
      if (address == null) editor.remove(KEY_PRINTER_ADDRESS) else editor.putString(KEY_PRINTER_ADDRESS, address)
      editor.apply()
    }
  }

  fun lastResult(): String? = prefs.getString(KEY_LAST_RESULT, null)

  /**
   * Reads false until a value has been saved.
   */
  fun workerEnabled(): Boolean = prefs.getBoolean(KEY_WORKER_ENABLED, false)

  fun saveWorkerEnabled(enabled: Boolean) {
    prefs.edit().putBoolean(KEY_WORKER_ENABLED, enabled).apply()
  }

  fun saveLastResult(text: String?) {
    prefs.edit().let { editor ->
      if (text == null) editor.remove(KEY_LAST_RESULT) else editor.putString(KEY_LAST_RESULT, text)
      editor.apply()
    }
  }

  override fun read(): String? = prefs.getString(KEY_JOURNAL, null)

  override fun write(text: String) {
    prefs.edit().putString(KEY_JOURNAL, text).apply()
  }

  private companion object {
    /**
     * Renaming this opens a different file, so values already stored would no longer be read.
     */
    const val FILE_NAME = "cyritro-live-print-device-v1"
    const val KEY_JOURNAL = "printJournal"
    const val KEY_DEVICE_ID = "deviceId"
    const val KEY_COMPANY_ID = "companyId"
    const val KEY_DEVICE_TOKEN = "deviceToken"
    const val KEY_SIGNING_KEY_ID = "signingKeyId"
    const val KEY_SIGNING_PUBLIC_KEY = "signingPublicKeyPem"
    const val KEY_TOKEN_EXPIRES_AT = "tokenExpiresAtMs"
    const val KEY_INSTALLATION_ID = "installationId"
    const val KEY_PRINTER_ADDRESS = "printerAddress"
    const val KEY_LAST_RESULT = "lastResult"
    const val KEY_WORKER_ENABLED = "workerEnabled"

    fun create(context: Context): SharedPreferences {
      // Reuses the existing key if one is already there, otherwise creates it.
      val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
      return EncryptedSharedPreferences.create(
        FILE_NAME,
        masterKey,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    }
  }
}
