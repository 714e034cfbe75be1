/*
 * Restricts a label payload to two shapes, so a `when` over it can cover every case without an
 * else branch.
 */
package com.cyritro.live.protocol

/**
 * Typed label payload.
 */
sealed class LabelPayload {

    /**
     * Only startLocation is required; every other field may be null.
     */
    data class CargoLocation(
        val startLocation: String,
        val liveSessionNo: String?,
        val liveCodeSnapshot: String?,
        val dimensionLabel: String?,
        val locationIdentity: String?,
        val barcodeValue: String?,
        val planningStatus: String?,
        val legacyCargoNo: String?,
        val isLegacyCargoPayload: Boolean,
    ) : LabelPayload()

    /**
     * Only customerDisplayName is required; the rest may be null.
     */
    data class CustomerName(
        val customerDisplayName: String,
        val cargoNo: String?,
        val barcodeValue: String?,
    ) : LabelPayload()
}
