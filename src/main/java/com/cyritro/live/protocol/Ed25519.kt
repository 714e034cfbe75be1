package com.cyritro.live.protocol

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Ed25519 signatures of label tasks, checked with the pairing's SPKI public key in PEM. */
object Ed25519 {
    private const val PEM_BEGIN = "-----BEGIN PUBLIC KEY-----"
    private const val PEM_END = "-----END PUBLIC KEY-----"
    private const val SIGNATURE_BYTES = 64

    fun isValidPem(pem: String): Boolean = runCatching { publicKey(pem) }.isSuccess

    /** Unpadded base64url; null unless it decodes to exactly a 64-byte signature. */
    fun decodeBase64Url(text: String): ByteArray? =
        runCatching { Base64.getUrlDecoder().decode(text) }.getOrNull()?.takeIf { it.size == SIGNATURE_BYTES }

    fun verify(pem: String, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey(pem))
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    private fun publicKey(pem: String): PublicKey {
        val body = pem.trim()
        require(body.startsWith(PEM_BEGIN) && body.endsWith(PEM_END))
        val der = Base64.getMimeDecoder().decode(body.removePrefix(PEM_BEGIN).removeSuffix(PEM_END))
        return KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
    }
}
