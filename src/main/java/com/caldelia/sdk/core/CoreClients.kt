/*
 * Routes every backend call through requestJson, which accepts only the configured service URLs,
 * builds per-request headers, seals any body for its path, and parses the response. A session
 * snapshot taken before sending is compared again after each send. If the session has changed, the
 * call ends with SessionChanged instead of returning the result. A 401 triggers one forced token
 * refresh and a single resend. The endpoint wrappers supply the service base and product-scoped
 * paths, and create caches one instance per app package and product.
 */
package com.caldelia.sdk.core

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoreClients(
    val config: CoreConfig,
    val session: AuthSession,
    private val http: HttpTransport,
) {
    @Throws(CoreFailure::class, SessionChanged::class)
    suspend fun requestJson(
        base: String,
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        authenticated: Boolean = true,
        key: String? = null,
    ): JsonElement {
        // A blank base is refused even if it equals an unset config field; any other URL fails
        // with IllegalArgumentException before any network work.
        require(base in listOf(
            config.authUrl, config.paymentsUrl, config.notificationsUrl,
            config.errorsUrl, config.businessUrl,
        ) && base.isNotBlank())
        // Taken once, so the retry after a token refresh must still belong to the same session to
        // succeed.
        val snapshot = session.snapshot()
        @Throws(SessionChanged::class)
        suspend fun send(): HttpResult {
            val token = if (authenticated) session.accessToken() else null
            // Checked after fetching the token, so a session change during that fetch stops the
            // request before it is sent.
            if (authenticated && !session.current(snapshot)) throw SessionChanged()
            // Each send gets a new trace id, so the 401 retry carries a different one while the
            // idempotency key stays the same.
            val headers = mutableMapOf("X-Trace-Id" to UUID.randomUUID().toString())
            if (token != null) headers["Authorization"] = "Bearer $token"
            key?.let {
                // Accepts 16 to 100 letters, digits, underscores or hyphens; a 36-character UUID
                // string passes.
                require(Regex("[a-zA-Z0-9_-]{16,100}").matches(it))
                headers["Idempotency-Key"] = it
            }
            // The request body is sealed for the target path before it goes on the wire
            val wire = body?.let { withContext(Dispatchers.IO) { CredentialCipher.seal(path, it.toString()) } }
            return http.execute(HttpCall(endpoint(base, path), method, wire, headers))
        }
        var result = send()
        // Checked before the 401 branch, so a response from a superseded session never drives the
        // retry.
        if (authenticated && !session.current(snapshot)) throw SessionChanged()
        // On 401 force a token refresh once and retry
        if (authenticated && result.status == 401) {
            session.accessToken(true)
            // A second 401 is not retried; it goes to parseJson like any other status.
            result = send()
        }
        if (authenticated && !session.current(snapshot)) throw SessionChanged()
        return parseJson(result)
    }

    /**
     * Arrays or primitives become CoreFailure with status 0 and code INVALID_CONTRACT.
     */
    suspend fun call(
        base: String,
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        authenticated: Boolean = true,
        key: String? = null,
    ): JsonObject = requestJson(base, path, method, body, authenticated, key)
        .let { if (it.isJsonObject) it.asJsonObject else throw CoreFailure(0, "INVALID_CONTRACT", "Se esperaba un objeto JSON") }

    suspend fun profile() = call(config.authUrl, "/v1/account/profile")
    /**
     * Sent without a token, so no session checks or 401 retry apply here or to announcements.
     */
    suspend fun plans() = call(config.paymentsUrl, "/apps/${config.product}/billing/plans", authenticated = false)
    suspend fun entitlement() = call(config.paymentsUrl, "/apps/${config.product}/billing/me")
    /**
     * Among the wrappers, only checkout and business forward an idempotency key.
     */
    suspend fun checkout(key: String) = call(config.paymentsUrl, "/apps/${config.product}/billing/checkout", "POST", json(), key = key)
    suspend fun verifyCheckout(sessionId: String) = call(config.paymentsUrl, "/apps/${config.product}/billing/checkout/verify", "POST", json("sessionId" to sessionId))
    suspend fun portal() = call(config.paymentsUrl, "/apps/${config.product}/billing/portal", "POST", json())
    suspend fun playContext() = call(config.paymentsUrl, "/apps/${config.product}/billing/play/context")
    suspend fun verifyPlay(purchaseToken: String) = call(config.paymentsUrl, "/apps/${config.product}/billing/play/verify", "POST", json("purchaseToken" to purchaseToken))
    suspend fun verifyPlayOneTime(purchaseToken: String) = call(config.paymentsUrl, "/apps/${config.product}/billing/play/one-time/verify", "POST", json("purchaseToken" to purchaseToken))
    suspend fun monetization() = call(config.paymentsUrl, "/apps/${config.product}/monetization")
    suspend fun rewardSession(placement: String): JsonObject {
        // Must start with a lowercase letter and be at most 40 characters, which keeps the value a
        // single path segment.
        require(Regex("[a-z][a-z0-9_-]{0,39}").matches(placement))
        return call(config.paymentsUrl,
            "/apps/${config.product}/monetization/rewards/$placement", "POST", json())
    }
    suspend fun inbox() = call(config.notificationsUrl, "/apps/${config.product}/notifications")
    suspend fun announcements() = call(config.notificationsUrl, "/apps/${config.product}/announcements", authenticated = false)
    suspend fun markRead(throughId: Long): JsonObject {
        require(throughId > 0)
        return call(config.notificationsUrl, "/apps/${config.product}/notifications/read", "POST", json("throughId" to throughId))
    }

    suspend fun registerDevice(body: JsonObject) =
        call(config.notificationsUrl, "/apps/${config.product}/devices", "POST", body)

    suspend fun unregisterDevice(installation: String): JsonObject {
        // Throws IllegalArgumentException for anything that does not parse as a UUID, before the
        // value reaches the path.
        UUID.fromString(installation)
        return call(config.notificationsUrl, "/apps/${config.product}/devices/$installation", "DELETE")
    }

    suspend fun deletionScope() = call(config.authUrl, "/v1/account/deletion/scope")

    suspend fun requestDeletion() = call(config.authUrl, "/v1/account/deletion/requests", "POST", json())

    suspend fun confirmDeletion(
        request: String, code: String, acknowledged: Boolean,
    ): JsonObject {
        UUID.fromString(request)
        // The code must be exactly four digits, and acknowledged must be true.
        require(Regex("[0-9]{4}").matches(code) && acknowledged)
        return call(config.authUrl, "/v1/account/deletion/requests/$request/confirm", "POST",
            json("code" to code, "acknowledged" to true)).also {
            // Runs only after the confirm call returns an object; a failure throws first and
            // leaves the session intact.
            withContext(Dispatchers.IO) { session.clear() }
        }
    }

    suspend fun cancelDeletion() = call(config.authUrl, "/v1/account/deletion/cancel", "POST", json())

    @Throws(CoreFailure::class, SessionChanged::class)
    suspend fun business(path: String, method: String = "GET", body: JsonObject? = null, key: String? = null) =
        requestJson(config.businessUrl, path, method, body, key = key)

    companion object {
        // Read and written only inside the synchronized create.
        private val instances = mutableMapOf<String, CoreClients>()

        @Synchronized
        fun create(context: Context, config: CoreConfig): CoreClients {
            // Two products in one app get separate clients and sessions; asking again with the
            // same key but a different config fails the require.
            val key = "${context.applicationContext.packageName}:${config.product}"
            return instances[key]?.also {
                require(it.config == config) { "Usa una configuración por producto" }
            } ?: run {
                // The session and the client share this one transport.
                val transport = UrlConnectionTransport()
                CoreClients(
                    config,
                    AuthSession(config, transport, SecureValues(context, DataScope(config.product, "auth"))),
                    transport,
                ).also { instances[key] = it }
            }
        }
    }
}
