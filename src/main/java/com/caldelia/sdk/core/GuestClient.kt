/*
 * Registers a guest session with a remote service and returns the credential it issues, but only
 * after checking the reply. create sends one POST through the injected HttpTransport, built from
 * the installation id, client id and device. A non-201 status or an invalid body becomes a
 * CoreFailure carrying the request id that was sent in the headers. The session path selects the
 * request shape: only the auth path also sends the application name.
 */
package com.caldelia.sdk.core

import com.google.gson.Gson
import java.time.Instant
import java.util.UUID

class GuestClient(
    private val apiBaseUrl: String,
    private val application: String,
    private val clientId: String,
    private val transport: HttpTransport = UrlConnectionTransport(),
    private val sessionPath: String = "/public/guest/sessions",
) {
    init {
        // Only these two paths are accepted. Any other value fails construction with
        // IllegalArgumentException, so create can only target one of them.
        require(sessionPath in setOf("/public/guest/sessions", "/v1/auth/guest/sessions"))
    }

    private val gson = Gson()

    suspend fun create(installation: UUID, device: GuestDevice): GuestCredential {
        // One id is generated per call and reused in both headers and in any CoreFailure thrown,
        // so a failure can be matched to its request.
        val requestId = UUID.randomUUID().toString()
        val result = transport.execute(HttpCall(
            url = apiBaseUrl.trimEnd('/') + sessionPath,
            method = "POST",
            body = gson.toJson(buildMap {
                put("installationId", installation.toString())
                put("clientId", clientId)
                put("device", device)
                // The public path sends three fields. The auth path adds application as a fourth.
                if (sessionPath == "/v1/auth/guest/sessions") put("application", application)
            }),
            headers = mapOf(
                "X-Request-Id" to requestId,
                "X-Trace-Id" to requestId,
            ),
            connectTimeout = 4_000,
            readTimeout = 6_000,
            maxResponseBytes = 32_768,
        ))
        // Any status other than 201 fails, including 200, and the body is not read.
        if (result.status != 201) {
            throw CoreFailure(result.status, "GUEST_REGISTRATION", "No se pudo registrar la sesión de invitado", requestId)
        }
        // Malformed JSON gives null instead of throwing, so it reaches the 502 failure below.
        // Missing JSON fields can also leave these properties null despite their types, which is
        // why the check uses safe calls.
        val parsed = runCatching { gson.fromJson(result.body, GuestCredential::class.java) }.getOrNull()
        // The credential must belong to this client and carry a valid guest id, token and future expiry.
        if (parsed == null || parsed.application != application || parsed.clientId != clientId || runCatching { UUID.fromString(parsed.guestId) }.isFailure || parsed.token?.matches(Regex("[A-Za-z0-9_-]{43}")) != true || !runCatching { Instant.parse(parsed.expiresAt).isAfter(Instant.now()) }.getOrDefault(false)) {
            // A bad body is reported as 502 even though the transport returned 201.
            throw CoreFailure(502, "GUEST_RESPONSE", "Auth no devolvió una sesión de invitado válida", requestId)
        }
        return parsed
    }

    companion object {
        /**
         * Builds a client for the auth path, using authUrl as the base URL and sending application
         * in the body.
         */
        fun auth(authUrl: String, application: String, clientId: String, transport: HttpTransport = UrlConnectionTransport()) =
            GuestClient(authUrl, application, clientId, transport, "/v1/auth/guest/sessions")
    }
}
