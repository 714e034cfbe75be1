// Stand-in for the label backend at https://printer-backend.example: it redeems single-use
// pairing codes, issues device bearer tokens, hands out a queue of Ed25519-signed label tasks
// and records their acknowledgements. Used by Robolectric tests and by the app's start command.
package com.cyritro.live.stubs

import com.cyritro.live.protocol.CanonicalJson
import com.cyritro.live.protocol.Json
import com.cyritro.live.protocol.JsonParser
import com.cyritro.live.protocol.LabelContract
import com.cyritro.live.protocol.ProtocolException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.util.ArrayDeque
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * A real, in-process HTTPS backend on 127.0.0.1:443. Task files hold a task's content
 * (labelType, widthMm, heightMm, payload, optional layout, optional lifetimeMs); everything
 * else (ids, times, pixel sizes, checksums, signature) is added when a device claims it.
 */
class BackendStandIn(
    pairingCodes: Collection<String>,
    taskFiles: List<File> = emptyList(),
) {
    private class Device(val deviceId: String, val expiresAtMs: Long)
    private class Issued(val deviceId: String, val physicalJobId: String, val payloadChecksum: String, val envelopeChecksum: String)
    private class Reject(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val runId = hex(3)
    private val codes = HashSet(pairingCodes)
    private val tokens = HashMap<String, Device>()
    private val deviceIds = HashMap<String, String>()
    private val queue = ArrayDeque<Json.Obj>()
    private val issued = LinkedHashMap<String, Issued>()
    private val acks = LinkedHashMap<String, String>()
    private var taskCounter = 0
    private var server: HttpsServer? = null

    /** SPKI PEM of the task-signing key, as sent in every pairing response. */
    private val signingPublicKeyPem: String =
        "-----BEGIN PUBLIC KEY-----\n" + Base64.getEncoder().encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----"
    val signingKeyId: String = "ed25519-" + CanonicalJson.sha256Hex(signingPublicKeyPem).take(16)
    private val companyId: String = "company-standin"

    /** Test-only: rewrites the serialized signed task just before it goes into a claim response. */
    @Volatile
    var afterSigning: (String) -> String = { it }

    /** labelTaskId -> last acknowledged status. */
    val acknowledgements: Map<String, String> get() = synchronized(this) { LinkedHashMap(acks) }

    init {
        taskFiles.forEach { enqueue(it.readText()) }
    }

    /** Queues a task file's text; throws IllegalArgumentException when it is not a task file. */
    fun enqueue(taskJson: String) {
        val o = try {
            JsonParser.parse(taskJson).obj()
        } catch (e: ProtocolException) {
            throw IllegalArgumentException("task file is not a JSON object", e)
        }
        val unknown = o.entries.keys - setOf("labelType", "widthMm", "heightMm", "payload", "layout", "lifetimeMs")
        require(unknown.isEmpty()) { "unknown task file keys: $unknown" }
        require(o["labelType"] is Json.Str) { "labelType must be a string" }
        require(o["widthMm"] is Json.Num && o["heightMm"] is Json.Num) { "widthMm and heightMm must be numbers" }
        require(o["payload"] is Json.Obj) { "payload must be an object" }
        require(o["lifetimeMs"].let { it == null || (it as? Json.Num)?.literal?.toLongOrNull() != null }) { "lifetimeMs must be a whole number" }
        synchronized(this) { queue.addLast(o) }
    }

    fun start(): BackendStandIn {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("backend.keystore", "target/backend.p12")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", HTTPS_PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val route = when (exchange.requestURI.path) {
            "/api/desktop/printers/pair" -> "pair"
            "/api/desktop/printers/tasks/claim" -> "claim"
            "/api/desktop/printers/tasks/ack" -> "ack"
            else -> null
        }
        val (status, body, note) = try {
            if (route == null || exchange.requestMethod != "POST") throw Reject(404, "NOT_FOUND")
            val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                // The token is checked before the body, so a bad token is always 401.
                val deviceId = if (route == "pair") "" else authorize(token)
                val request = try {
                    JsonParser.parse(text).obj()
                } catch (_: ProtocolException) {
                    throw Reject(400, "MALFORMED_JSON")
                }
                when (route) {
                    "pair" -> pair(request)
                    "claim" -> claim(deviceId, request)
                    else -> ack(deviceId, request)
                }
            }
        } catch (e: Reject) {
            Triple(e.status, """{"error":"${e.message}"}""", e.message)
        } catch (e: Exception) {
            Triple(500, """{"error":"INTERNAL"}""", e.toString())
        }
        println("backend: ${route ?: exchange.requestURI.path} -> $status $note")
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun pair(request: Json.Obj): Triple<Int, String, String> {
        if (request.entries.keys != setOf("version", "pairingCode", "installationId") || !isVersion1(request)) throw Reject(400, "BAD_REQUEST")
        val code = (request["pairingCode"] as? Json.Str)?.value ?: throw Reject(400, "BAD_REQUEST")
        val installationId = (request["installationId"] as? Json.Str)?.value ?: throw Reject(400, "BAD_REQUEST")
        if (!LabelContract.SAFE_ID.matches(installationId)) throw Reject(400, "BAD_REQUEST")
        if (!codes.remove(code)) throw Reject(401, "UNKNOWN_PAIRING_CODE")
        // One device per installation; pairing again replaces that device's earlier tokens.
        val deviceId = deviceIds.getOrPut(installationId) { "device-${hex(8)}" }
        tokens.values.removeIf { it.deviceId == deviceId }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS
        tokens[token] = Device(deviceId, expiresAt)
        val response = obj(
            "version" to num(1),
            "deviceId" to Json.Str(deviceId),
            "companyId" to Json.Str(companyId),
            "deviceToken" to Json.Str(token),
            "tokenExpiresAtMs" to num(expiresAt),
            "signingKeyId" to Json.Str(signingKeyId),
            "signingPublicKeyPem" to Json.Str(signingPublicKeyPem),
        )
        return Triple(200, CanonicalJson.canonicalize(response), deviceId)
    }

    private fun authorize(token: String?): String {
        val device = token?.let { tokens[it] } ?: throw Reject(401, "UNAUTHORIZED_DEVICE")
        if (device.expiresAtMs <= System.currentTimeMillis()) throw Reject(401, "TOKEN_EXPIRED")
        return device.deviceId
    }

    private fun claim(deviceId: String, request: Json.Obj): Triple<Int, String, String> {
        if (request.entries.keys != setOf("version") || !isVersion1(request)) throw Reject(400, "BAD_REQUEST")
        val file = queue.pollFirst() ?: return Triple(200, """{"version":1,"task":null,"retryAfterMs":2000}""", "no task")
        taskCounter += 1
        val labelTaskId = "task-$runId-$taskCounter"
        val physicalJobId = "job-$runId-$taskCounter"
        val labelType = file["labelType"]!!
        val widthMm = file["widthMm"] as Json.Num
        val heightMm = file["heightMm"] as Json.Num
        val widthPx = num(Math.round(widthMm.number() * 8))
        val heightPx = num(Math.round(heightMm.number() * 8))
        val fixed = arrayOf("dpi" to num(203), "widthPx" to widthPx, "heightPx" to heightPx, "pageCount" to num(1), "copies" to num(1))
        val payload = file["payload"]!!
        val layout = file["layout"]
        // The checksummed body writes sizes as JavaScript numbers; the envelope keeps the literals.
        val payloadBody = obj(
            "labelType" to labelType,
            "widthMm" to Json.Num(CanonicalJson.jsNumberToString(widthMm.number())),
            "heightMm" to Json.Num(CanonicalJson.jsNumberToString(heightMm.number())),
            *fixed, "payload" to payload, "layout" to layout,
        )
        val payloadChecksum = CanonicalJson.sha256Hex(CanonicalJson.canonicalize(payloadBody))
        val now = System.currentTimeMillis()
        val lifetime = (file["lifetimeMs"] as? Json.Num)?.literal?.toLong() ?: DEFAULT_TASK_LIFETIME_MS
        val envelope = obj(
            "version" to num(1),
            "labelTaskId" to Json.Str(labelTaskId),
            "physicalJobId" to Json.Str(physicalJobId),
            "companyId" to Json.Str(companyId),
            "deviceId" to Json.Str(deviceId),
            "signatureKeyId" to Json.Str(signingKeyId),
            "signatureIssuedAtMs" to num(now),
            "signatureExpiresAtMs" to num(now + lifetime),
            "labelType" to labelType, "widthMm" to widthMm, "heightMm" to heightMm,
            *fixed, "payload" to payload, "payloadChecksum" to Json.Str(payloadChecksum), "layout" to layout,
        )
        val canonicalEnvelope = CanonicalJson.canonicalize(envelope)
        val envelopeChecksum = CanonicalJson.sha256Hex(canonicalEnvelope)
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(canonicalEnvelope.toByteArray(Charsets.UTF_8))
            sign()
        }
        val task = Json.Obj(
            envelope.entries + mapOf(
                "envelopeChecksum" to Json.Str(envelopeChecksum),
                "payloadSignature" to Json.Str(Base64.getUrlEncoder().withoutPadding().encodeToString(signature)),
            ),
        )
        issued[labelTaskId] = Issued(deviceId, physicalJobId, payloadChecksum, envelopeChecksum)
        val taskText = afterSigning(CanonicalJson.canonicalize(task))
        return Triple(200, """{"version":1,"task":$taskText}""", labelTaskId)
    }

    private fun ack(deviceId: String, request: Json.Obj): Triple<Int, String, String> {
        if (request.entries.keys != ACK_KEYS || !isVersion1(request)) throw Reject(400, "BAD_REQUEST")
        fun text(key: String) = (request[key] as? Json.Str)?.value ?: throw Reject(400, "BAD_REQUEST")
        val labelTaskId = text("labelTaskId")
        val task = issued[labelTaskId]?.takeIf { it.deviceId == deviceId } ?: throw Reject(400, "UNKNOWN_TASK")
        if (text("physicalJobId") != task.physicalJobId ||
            text("payloadChecksum") != task.payloadChecksum ||
            text("envelopeChecksum") != task.envelopeChecksum
        ) throw Reject(400, "TASK_MISMATCH")
        val status = text("status")
        if (status !in ACK_STATUSES || request["physicalConfirmation"] != Json.Bool(false)) throw Reject(400, "BAD_REQUEST")
        val duplicate = acks.containsKey(labelTaskId)
        acks[labelTaskId] = status
        val response = """{"version":1,"accepted":true,"duplicate":$duplicate,"status":"$status","physicalConfirmation":false}"""
        return Triple(200, response, "$labelTaskId $status${if (duplicate) " (duplicate)" else ""}")
    }

    private fun isVersion1(o: Json.Obj): Boolean = (o["version"] as? Json.Num)?.literal == "1"

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun num(value: Long): Json.Num = Json.Num(value.toString())

    /** An object in the given key order; null values (an absent layout) are left out. */
    private fun obj(vararg fields: Pair<String, Json?>): Json.Obj =
        Json.Obj(LinkedHashMap<String, Json>().apply { fields.forEach { (k, v) -> if (v != null) put(k, v) } })

    private companion object {
        const val HTTPS_PORT = 443
        const val TOKEN_LIFETIME_MS = 24L * 60L * 60L * 1000L
        const val DEFAULT_TASK_LIFETIME_MS = 120_000L
        val ACK_KEYS = setOf("version", "labelTaskId", "physicalJobId", "payloadChecksum", "envelopeChecksum", "status", "physicalConfirmation")
        val ACK_STATUSES = setOf("SPOOL_ACCEPTED", "UNKNOWN_AFTER_SPOOL", "FAILED_BEFORE_SPOOL")
    }
}
