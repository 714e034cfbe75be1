/*
 * Defines the server side of the claim loop: checking for a pairing, claiming the next label task,
 * and reporting a print outcome. LabelClaimLoop maps these exceptions to distinct states and
 * delays.
 */
package com.cyritro.live.worker

import com.cyritro.live.net.ApiException
import com.cyritro.live.net.ClaimResult
import com.cyritro.live.net.LabelAcknowledgement
import com.cyritro.live.protocol.ProtocolException
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface LabelGateway {
    fun isPaired(): Boolean

    @Throws(
        ApiException::class,
        ProtocolException::class,
        NotPairedException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
    )
    fun claim(): ClaimResult

    @Throws(ApiException::class, ProtocolException::class, NotPairedException::class, IOException::class)
    fun acknowledge(acknowledgement: LabelAcknowledgement)
}
