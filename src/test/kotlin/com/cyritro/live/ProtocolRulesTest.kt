/*
 * Exercises CyritroApiClient's pairing and claim checks against BackendStandIn without an Android
 * runtime, along with the canonical JSON and hashing those checks rely on. Each test instance
 * starts its own backend, pairs once in a field initializer, and stops the backend after the test.
 * refusal queues the customer-name task and lets either the backend alter the signed response or
 * the test alter the local pairing or clock. It then reports which check rejected the claim.
 */
package com.cyritro.live

import com.cyritro.live.net.CyritroApiClient
import com.cyritro.live.protocol.CanonicalJson
import com.cyritro.live.protocol.JsonParser
import com.cyritro.live.protocol.LabelElement
import com.cyritro.live.protocol.PairingState
import com.cyritro.live.protocol.ProtocolException
import com.cyritro.live.stubs.BackendStandIn
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The checks every pairing and claimed task passes through, against the backend stand-in. */
class ProtocolRulesTest {
    private val backend = BackendStandIn(listOf("PAIR-1", "PAIR-2")).start()
    private val client = CyritroApiClient()
    private val pairing = client.pair("pair-1", "android-test")

    @After
    fun stop() = backend.stop()

    private fun refusal(
        tamper: (String) -> String = { it },
        nowMs: Long = System.currentTimeMillis(),
        state: PairingState = pairing,
    ): String {
        // The tamper function is applied to the response after the backend has signed it.
        backend.afterSigning = tamper
        backend.enqueue(File("stubs/tasks/customer-name.json").readText())
        return try {
            // A claim that passes every check maps to ACCEPTED, and any ProtocolException maps to
            // its code.
            client.claim(pairing.deviceToken, nowMs, state)
            "ACCEPTED"
        } catch (e: ProtocolException) {
            e.code
        }
    }

    @Test
    fun taskFailingACheckIsRefusedWithItsOwnCode() {
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public.encoded
        val otherPem = "-----BEGIN PUBLIC KEY-----\n${Base64.getEncoder().encodeToString(otherKey)}\n-----END PUBLIC KEY-----"
        assertEquals("ACCEPTED", refusal())
        assertEquals("PAYLOAD_CHECKSUM_MISMATCH", refusal({ it.replace("Wang Fang", "Wang Fong") }))
        // Editing the envelope's physicalJobId, rather than the payload, trips the envelope
        // checksum instead.
        assertEquals("ENVELOPE_CHECKSUM_MISMATCH", refusal({ it.replace("\"physicalJobId\":\"job-", "\"physicalJobId\":\"jab-") }))
        // A different Ed25519 key in the pairing and a signature replaced by 86 base64 characters
        // (64 bytes) both fail as INVALID_SIGNATURE.
        assertEquals("INVALID_SIGNATURE", refusal(state = pairing.copy(signingPublicKeyPem = otherPem)))
        assertEquals("INVALID_SIGNATURE", refusal({ it.replace(Regex("\"payloadSignature\":\"[^\"]+\""), "\"payloadSignature\":\"${"A".repeat(86)}\"") }))
        // A local pairing with another device id no longer matches the claimed task.
        assertEquals("PAIRING_MISMATCH", refusal(state = pairing.copy(deviceId = "device-other")))
        // A clock ten minutes ahead (600_000 ms) is past the task's lifetime.
        assertEquals("TASK_EXPIRED", refusal(nowMs = System.currentTimeMillis() + 600_000))
        // A clock at Long.MAX_VALUE puts the fresh pairing past its expiry, so pair itself throws.
        assertEquals("PAIRING_EXPIRED", runCatching { client.pair("PAIR-2", "android-test", nowMs = Long.MAX_VALUE) }
            .exceptionOrNull().let { (it as ProtocolException).code })
    }

    @Test
    fun designerLayoutIsCheckedAndKeptWithItsElements() {
        backend.enqueue(DESIGNER_TASK)
        val task = client.claim(pairing.deviceToken, pairing = pairing).task!!
        val elements = task.elements!!
        // Elements keep their order from the layout.
        assertEquals(listOf("title", "code", "rule", "frame"), elements.map { it.id })
        assertEquals(90.0, elements[0].rotation, 0.0)
        assertEquals("CODE-42", (elements[1] as LabelElement.Barcode).text)
        assertEquals(listOf("LINE", "RECTANGLE"), elements.drop(2).map { (it as LabelElement.Shape).kind })
        assertEquals("tpl-1" to 3, task.templateId to task.templateRevision)
    }

    @Test
    fun canonicalFormSortsKeysEscapesStringsAndKeepsNumberLiterals() {
        // Keys sort by code unit, so A comes before a, which comes before b. Number literals such
        // as 1.50 and -0e1 stay as written. The quote, backslash, newline and U+0001 are escaped,
        // while é and / are not.
        val json = JsonParser.parse("""{"b":[1.50,true,null],"a":"q\"\\\n\u0001é/","A":-0e1}""")
        assertEquals("""{"A":-0e1,"a":"q\"\\\n\u0001é/","b":[1.50,true,null]}""", CanonicalJson.canonicalize(json))
        // This pins the SHA-256 hex digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CanonicalJson.sha256Hex("abc"))
        // Whole doubles lose their .0, as JavaScript prints them, while fractions and negatives
        // keep their digits.
        assertEquals(listOf("50", "50.5", "-3"), listOf(50.0, 50.5, -3.0).map(CanonicalJson::jsNumberToString))
    }

    companion object {
        /**
         * These TEXT fields are spliced into the title element.
         */
        private const val TEXT = """"kind":"TEXT","text":"Hello","fontFamily":"Arial","fontSizePt":12,"fontWeight":700,
            "align":"center","verticalAlign":"middle","lineHeight":1.2,"overflow":"SHRINK","italic":false,"underline":false,
            "color":"#000000","backgroundColor":"#FFFFFF","backgroundOpacity":0,"paddingMm":0.5,"borderWidthPt":1,
            "borderStyle":"solid","borderColor":"#000000","borderTop":true,"borderRight":false,"borderBottom":true,"borderLeft":false"""
        private const val SHAPE = """"borderWidthPt":2,"borderStyle":"dashed","borderColor":"#000000""""

        /** Text at the top left (turned 90 degrees), a barcode at the bottom, a line and a frame on the right. */
        const val DESIGNER_TASK = """{"labelType":"CUSTOMER_NAME","widthMm":60,"heightMm":40,
            "payload":{"customerDisplayName":"Designer"},
            "layout":{"version":1,"templateId":"tpl-1","templateRevision":3,"elements":[
              {"id":"title","xMm":2,"yMm":2,"widthMm":20,"heightMm":20,"rotation":90,$TEXT},
              {"id":"code","kind":"BARCODE","xMm":2,"yMm":28,"widthMm":30,"heightMm":10,"rotation":0,"text":"CODE-42"},
              {"id":"rule","kind":"LINE","xMm":36,"yMm":5,"widthMm":20,"heightMm":1,"rotation":0,$SHAPE},
              {"id":"frame","kind":"RECTANGLE","xMm":36,"yMm":15,"widthMm":20,"heightMm":20,"rotation":0,$SHAPE}]}}"""
    }
}
