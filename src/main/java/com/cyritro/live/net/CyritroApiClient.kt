package com.cyritro.live.net

import com.cyritro.live.protocol.Json
import com.cyritro.live.protocol.JsonParser
import com.cyritro.live.protocol.LabelContractValidator
import com.cyritro.live.protocol.PairingState
import com.cyritro.live.protocol.ProtocolException
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Backend client for the desktop label-printing protocol.
 *
 * Every request targets the single fixed origin [DEFAULT_BASE_URL]; the base
 * URL is validated on construction so the app can never be pointed at a
 * different host or scheme.
 */
public class CyritroApiClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    init {
        // Construction fails with HOST_NOT_ALLOWED before any request can be built, so a client
        // always holds an allowed base URL.
        requireAllowedOrigin(baseUrl)
    }

    /** POST /api/desktop/printers/pair — sends a pairing code and installation id and returns the validated pairing state. */
    public fun pair(
        pairingCode: String,
        installationId: String,
        nowMs: Long = System.currentTimeMillis(),
    ): PairingState {
        // Case is folded and spaces dropped before matching, so "ab 12-cd" is sent as "AB12-CD";
        // the pattern also admits lowercase, but after uppercase() only uppercase, digits and '-'
        // remain.
        val code = pairingCode.trim().uppercase().replace(" ", "")
        if (!PAIRING_CODE.matches(code)) throw ProtocolException("INVALID_PAIRING_CODE")
        if (!INSTALLATION_ID.matches(installationId)) throw ProtocolException("INVALID_INSTALLATION_ID")
        // The body is built by string interpolation without escaping; this stays valid JSON only
        // because both values have just passed patterns that exclude quotes and backslashes.
        val body = """{"version":1,"pairingCode":"$code","installationId":"$installationId"}"""
        val responseText = post("/api/desktop/printers/pair", body, token = null)
        return LabelContractValidator.parsePairingResponse(responseText, nowMs)
    }

    /**
     * POST /api/desktop/printers/tasks/claim — authenticated with the device
     * bearer token. The result's task is `null` when the response carries no
     * task; a task is always verified with [LabelContractValidator] before it
     * is returned.
     */
    public fun claim(
        deviceToken: String,
        nowMs: Long = System.currentTimeMillis(),
        pairing: PairingState,
    ): ClaimResult {
        val body = """{"version":1}"""
        val responseText = post("/api/desktop/printers/tasks/claim", body, deviceToken)
        val root = JsonParser.parse(responseText).obj()
        val version = root.get("version") ?: throw ProtocolException("INVALID_SCHEMA")
        if (version.int() != 1) throw ProtocolException("INVALID_SCHEMA")
        // With no retryAfterMs field the caller waits 2000 ms; a fractional value is truncated by
        // toLong().
        val retryAfterMs = root.get("retryAfterMs")?.let { it.number().toLong() } ?: 2000L
        val taskNode = root.get("task")
        // A missing "task" key and an explicit JSON null both mean no work, and the retry delay
        // still applies.
        if (taskNode == null || taskNode == Json.Null) return ClaimResult(task = null, retryAfterMs = retryAfterMs)
        val task = LabelContractValidator.validateSignedLabelTask(taskNode, pairing, nowMs)
        return ClaimResult(task = task, retryAfterMs = retryAfterMs)
    }

    /**
     * POST /api/desktop/printers/tasks/ack — relays the acknowledgement body
     * over the authenticated session.
     */
    public fun acknowledge(
        deviceToken: String,
        body: String,
    ): String {
        return post("/api/desktop/printers/tasks/ack", body, deviceToken)
    }

    private fun post(
        path: String,
        body: String,
        token: String?,
    ): String {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // Writing the body sends the request; responseCode then blocks until the status line
            // arrives or the 20 s read timeout expires.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // errorStream may be null for an error with no body, so the text falls back to an
            // empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let {
                readAll(BufferedReader(InputStreamReader(it, Charsets.UTF_8)))
            }.orEmpty()
            if (status !in 200..299) {
                // The error carries only the status, not the response body.
                throw ApiException(status, describe(status))
            }
            return text
        } finally {
            // Runs on success and on ApiException alike, so no connection is left open.
            connection.disconnect()
        }
    }

    private fun describe(status: Int): String = when (status) {
        400 -> "BAD_REQUEST"
        401 -> "UNAUTHORIZED_DEVICE"
        409 -> "CONFLICT"
        413 -> "PAYLOAD_TOO_LARGE"
        415 -> "UNSUPPORTED_MEDIA_TYPE"
        429 -> "RATE_LIMITED"
        503 -> "SIGNING_UNAVAILABLE"
        else -> "HTTP_$status"
    }

    private fun readAll(reader: BufferedReader): String = reader.use { it.readText() }

    public companion object {
        public const val DEFAULT_BASE_URL: String = "https://printer-backend.example"
        public const val ALLOWED_HOST: String = "printer-backend.example"
        public const val HTTPS_PORT: Int = 443

        public val PAIRING_CODE: Regex = Regex("^[A-Za-z0-9-]{6,64}$")
        public val INSTALLATION_ID: Regex = Regex("^[A-Za-z0-9][A-Za-z0-9:_.-]{0,159}$")

        /**
         * Rejects any URL whose scheme is not `https`, whose host is not
         * [ALLOWED_HOST], or whose explicit port is not [HTTPS_PORT].
         */
        public fun requireAllowedOrigin(url: String) {
            val parsed = try {
                URL(url)
            } catch (_: Exception) {
                throw ProtocolException("HOST_NOT_ALLOWED")
            }
            val protocolOk = parsed.protocol == "https"
            // Host comparison is exact, so a subdomain or a trailing dot is rejected.
            val hostOk = parsed.host == ALLOWED_HOST
            val portOk = parsed.port == -1 || parsed.port == HTTPS_PORT
            if (!protocolOk || !hostOk || !portOk) throw ProtocolException("HOST_NOT_ALLOWED")
        }
    }
}
