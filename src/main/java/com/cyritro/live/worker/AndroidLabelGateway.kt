/*
 * Gates claim and acknowledgement calls on a usable stored pairing and sends that pairing's device
 * token with each call. The readiness check, claim and acknowledge all reload the pairing from the
 * encrypted store on every call rather than caching it, so a newly stored or expired credential
 * takes effect at once. When no usable pairing exists, claim and acknowledge throw
 * NotPairedException before reaching the API client.
 */
package com.cyritro.live.worker

import com.cyritro.live.device.EncryptedDeviceStore
import com.cyritro.live.net.AckResponseValidator
import com.cyritro.live.net.ClaimResult
import com.cyritro.live.net.CyritroApiClient
import com.cyritro.live.net.LabelAcknowledgement
import com.cyritro.live.protocol.PairingState

/**
 * Claim/ack with the paired device token.
 */
class AndroidLabelGateway(
    private val store: EncryptedDeviceStore,
    private val client: CyritroApiClient = CyritroApiClient(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : LabelGateway {

  override fun isPaired(): Boolean = usablePairing() != null

  override fun claim(): ClaimResult {
    val pairing = requirePairing()
    return client.claim(pairing.deviceToken, pairing = pairing)
  }

  override fun acknowledge(acknowledgement: LabelAcknowledgement) {
    val pairing = requirePairing()
    val json = client.acknowledge(
        pairing.deviceToken,
        acknowledgement.toJson(),
    )
    // The gateway's response is validated against the reported outcome.
    AckResponseValidator.parse(json, acknowledgement.outcome)
  }

  private fun requirePairing(): PairingState = usablePairing()
      ?: throw NotPairedException()

  // A token expiring at 1000 is already unusable when the clock reads 1000.
  private fun usablePairing(): PairingState? {
    val pairing = store.loadPairing() ?: return null
    // An expired device credential counts as unpaired.
    if (pairing.tokenExpiresAtMs <= nowMs()) return null
    return pairing
  }
}
