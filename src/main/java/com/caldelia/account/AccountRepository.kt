/*
 * Holds the signed-in session and makes every network call of this class through request, against
 * the auth and payments base URLs. Tokens from login or refresh go through accept, which checks
 * the JWT claims, stores the refresh token and sets the in-memory access token, subject and capped
 * deadline. A session version from boundary is taken before each network wait and checked again
 * with requireCurrent afterwards, before results are used. tokenMonitor guards token state, the
 * guest id and per-subject pending billing entries, and refreshMutex serializes refreshes.
 */
package com.caldelia.account

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import com.caldelia.sdk.core.CredentialCipher
import com.caldelia.sdk.core.HttpCall
import com.caldelia.sdk.core.UrlConnectionTransport
import com.caldelia.sdk.core.endpoint
import com.caldelia.sdk.core.guest.GuestRegistration
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Converts each value with Gson, so a null value becomes JSON null and json() with no pairs gives
 * an empty object.
 */
fun json(vararg fields: Pair<String, Any?>) = JsonObject().apply {
    fields.forEach { (name, value) -> add(name, Gson().toJsonTree(value)) }
}

/**
 * A missing field or a JSON null reads as an empty string; flag and number below use the same rule
 * and give false and 0.
 */
fun text(obj: JsonObject, name: String) = obj.get(name)?.takeUnless(JsonElement::isJsonNull)?.asString.orEmpty()

fun flag(obj: JsonObject, name: String) = obj.get(name)?.takeUnless(JsonElement::isJsonNull)?.asBoolean == true

fun number(obj: JsonObject, name: String) = obj.get(name)?.takeUnless(JsonElement::isJsonNull)?.asLong ?: 0L

fun query(value: String) = URLEncoder.encode(value, "UTF-8")

/** Coordina autenticación, sesión, perfil y facturación. */
class AccountRepository(context: Context, val config: AccountConfig) {
    private val store = PrivateAccountStore(context.applicationContext, config.appCode)
    // Passed to SessionBoundary as well, so session versioning and token changes share one lock.
    private val tokenMonitor = Any()
    // installationId calls guestId lazily, so registration uses the same persisted UUID that
    // ownerKey uses for guests.
    private val guestRegistration = GuestRegistration(
        context = context,
        application = config.appCode,
        clientId = config.clientId,
        authUrl = config.authBaseUrl,
        installationId = { UUID.fromString(guestId()) },
    )
    val boundary = SessionBoundary(tokenMonitor)
    private val refreshMutex = Mutex()
    @Volatile private var access = ""
    // Deadline in SystemClock.elapsedRealtime milliseconds, which wall-clock changes do not
    // affect; 0 means no token.
    @Volatile private var accessUntil = 0L
    @Volatile var subject = ""; private set
    private val http = UrlConnectionTransport()

    val hasSession get() = access.isNotBlank() || store.get("refresh") != null
    suspend fun registerGuest() {
        if (!hasSession) guestRegistration.registerSafely()
    }

    fun <T> withCurrent(version: Long, block: () -> T): T = boundary.withCurrent(version, block)

    // A stored id is reused only if it parses as a UUID, otherwise a new one is generated and
    // saved; the lock stops concurrent callers from creating two.
    fun guestId(): String = synchronized(tokenMonitor) {
        val existing = store.get("guest-id")?.takeIf {
            runCatching { UUID.fromString(it) }.isSuccess
        }
        existing ?: UUID.randomUUID().toString().also { store.put("guest-id", it) }
    }

    fun ownerKey(): String =
        if (AccountValidation.numericSubject(subject)) "accounts/$subject" else "guests/${guestId()}"

    // The payload is the second dot-separated part, Base64url-decoded and parsed, and any failure
    // leaves claims null. For example, a token with no dots fails at parts[1], sub reads empty,
    // and the check below throws 401. The check also throws when the refresh token is missing,
    // expiresIn is not positive, or client_id or app_id differ from config.
    private fun accept(tokens: JsonObject, version: Long, newSession: Boolean) = synchronized(tokenMonitor) {
        boundary.requireCurrent(version)
        val nextAccess = text(tokens, "accessToken")
        val nextRefresh = text(tokens, "refreshToken")
        val parts = nextAccess.split('.')
        val claims = runCatching {
            val payload =
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            JsonParser.parseString(String(payload, Charsets.UTF_8)).asJsonObject
        }.getOrNull()
        val nextSubject = claims?.let { text(it, "sub") }.orEmpty()
        if (parts.size != 3 || !AccountValidation.numericSubject(nextSubject) ||
            nextRefresh.isBlank() || number(tokens, "expiresIn") <= 0L ||
            claims?.let { text(it, "client_id") } != config.clientId ||
            claims?.let { text(it, "app_id") } != config.appCode
        ) throw AccountFailure(401, "Auth devolvió una sesión no válida para esta aplicación.")
        store.put("refresh", nextRefresh)
        access = nextAccess; subject = nextSubject
        // Lifetime is capped at 300 s: expiresIn 3600 gives now + 300000 ms, and with the 15 s
        // margin a refresh is due after 285 s.
        accessUntil = SystemClock.elapsedRealtime() +
            number(tokens, "expiresIn").coerceAtMost(300L) * 1_000
        // Only a new login advances the version; a refresh keeps it, so requests already running
        // stay current.
        if (newSession) boundary.advance()
    }

    /**
     * Solo `login` y `google` abren sesión con los tokens recibidos; las demás
     * acciones devuelven la respuesta sin aceptarlos.
     */
    suspend fun auth(action: String, body: JsonObject): JsonObject {
        config.requireConfigured(); val version = boundary.current()
        // Adds clientId to the caller's body object; the call itself is sent without a bearer
        // token.
        body.addProperty("clientId", config.clientId)
        val tokens = request(config.authBaseUrl, "/v1/auth/$action", "POST", body, false)
        boundary.requireCurrent(version)
        if (action == "login" || action == "google") accept(tokens, version, true)
        return tokens
    }

    @Throws(AccountFailure::class)
    suspend fun refresh(sent: String = "") {
        val version = boundary.current()
        refreshMutex.withLock {
            boundary.requireCurrent(version)
            // sent is the token the caller found stale or rejected. If another coroutine has
            // already replaced it and the new token has more than 15 s left, this returns without
            // a network call.
            if (access.isNotBlank() && access != sent &&
                SystemClock.elapsedRealtime() < accessUntil - 15_000
            ) return
            val token = store.get("refresh")
                ?: throw AccountFailure(401, "Inicia sesión para consultar tu cuenta.")
            try {
                accept(request(
                    config.authBaseUrl, "/v1/auth/refresh", "POST",
                    json("clientId" to config.clientId, "refreshToken" to token), false,
                ), version, false)
            } catch (error: Exception) {
                // The session is cleared only if its version is unchanged, so a login that
                // happened in the meantime is kept; the error is rethrown either way.
                synchronized(tokenMonitor) {
                    if (boundary.current() == version) clearLocked()
                }; throw error
            }
        }
    }

    private fun clearLocked() {
        boundary.advance()
        access = ""; accessUntil = 0; subject = ""; store.put("refresh", null)
    }

    /** Separa la sesión y su grant, y publica el cierre de forma atómica. */
    fun detachForLogout(publish: () -> Unit): String = synchronized(tokenMonitor) {
        // publish runs inside the lock after clearing, and the previous access token is returned
        // so it can be passed to revoke.
        val previous = access
        clearLocked()
        publish(); previous
    }

    // A blank token sends nothing. secure = false skips the refresh check and the 401 retry, and
    // the old token still goes out as bearer.
    suspend fun revoke(old: String) {
        if (old.isNotBlank()) request(
            config.authBaseUrl, "/v1/account/logout", "POST", json(), false, bearer = old,
        )
    }

    suspend fun publicAuth(path: String) =
        request(config.authBaseUrl, path, secure = false)

    suspend fun profile(): AccountProfile {
        val version = boundary.current()
        val json = request(config.authBaseUrl, "/v1/account/profile")
        boundary.requireCurrent(version)
        val id = text(json, "id")
        // The id must equal the current subject, so a profile from another session is never
        // returned.
        if (!AccountValidation.numericSubject(id) || id != subject) {
            throw AccountFailure(401, "La cuenta recibida no corresponde a esta sesión.")
        }
        return AccountProfile(id, text(json, "email"), text(json, "displayName"))
    }

    suspend fun plans(): PlanCatalog {
        val json = billing("plans", secure = false)
        val premium = json.getAsJsonObject("premium")
            ?: throw AccountFailure(0, "Catálogo de Payments incompleto.")
        return PlanCatalog(
            PremiumPlan(
                number(premium, "priceMinor"), text(premium, "currency"), text(premium, "interval"),
            ), flag(json, "paymentsEnabled"),
            json.getAsJsonArray("providers")?.map { it.asString }.orEmpty(),
            planHosts(json, "checkoutHosts"), planHosts(json, "managementHosts"),
        )
    }

    // Merges every provider's host list into one set: {"a":["x"],"b":["x","y"]} gives {x, y}. A
    // missing key gives an empty set.
    private fun planHosts(json: JsonObject, key: String): Set<String> {
        val hostsByProvider = json.getAsJsonObject(key) ?: return emptySet()
        return hostsByProvider.entrySet().flatMap { (_, values) ->
            values.asJsonArray.map { it.asString }
        }.toSet()
    }

    // The provider is query-encoded, so "a b" becomes ?provider=a+b, and key is sent as the
    // Idempotency-Key header.
    suspend fun billing(
        action: String, method: String = "GET", body: JsonObject? = null, secure: Boolean = true,
        key: String? = null, provider: String? = null,
    ) = request(
        config.paymentsBaseUrl,
        "/apps/${config.appCode}/billing/$action${provider?.let { "?provider=${query(it)}" }.orEmpty()}",
        method, body, secure, key,
    )

    // Entries are keyed as billing-<subject>-<part>. With no subject, the read returns null and
    // the write below does nothing.
    fun pending(part: String): String? = synchronized(tokenMonitor) {
        if (subject.isBlank()) null else store.get("billing-$subject-$part")
    }

    fun pending(part: String, value: String?) = synchronized(tokenMonitor) {
        if (subject.isNotBlank()) store.put("billing-$subject-$part", value)
    }

    /** Lee la clave y la sesión pendientes si la versión de sesión sigue vigente. */
    fun pendingSnapshot(version: Long): Pair<String?, String?> =
        withCurrent(version) { pending("key") to pending("session") }

    /**
     * Borra los datos pendientes solo si el snapshot coincide; si fueron
     * sustituidos entretanto, conserva los nuevos.
     */
    fun clearPending(version: Long, expected: Pair<String?, String?>): Boolean =
        withCurrent(version) {
            // The snapshot is read again under the same version, and a mismatch leaves newer
            // pending data in place and returns false.
            if (subject.isBlank() || !PendingCheckoutPolicy.matchesSnapshot(expected, pendingSnapshot(version)))
                return@withCurrent false
            listOf("key", "provider", "session").forEach {
                store.put("billing-$subject-$it", null)
            }; true
        }

    private suspend fun request(
        base: String,
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        secure: Boolean = true,
        key: String? = null,
        retry: Boolean = true,
        bearer: String? = null,
    ): JsonObject {
        config.requireConfigured(); val version = boundary.current()
        // This refreshes when the token is missing or has under 15 s left. Passing the current
        // token lets refresh skip the call if another caller already renewed it.
        if (secure && (access.isBlank() ||
                SystemClock.elapsedRealtime() >= accessUntil - 15_000)
        ) refresh(access)
        boundary.requireCurrent(version)
        val token = bearer ?: access
        val trace = UUID.randomUUID().toString()
        val headers = buildMap {
            put("X-Trace-Id", trace)
            if (secure || bearer != null) put("Authorization", "Bearer $token")
            key?.let { put("Idempotency-Key", it) }
        }
        val status: Int
        val decoded: JsonElement
        // Responses are limited to 512 KiB (524288 bytes), and a blank body decodes as JSON null.
        try { val response = http.execute(HttpCall(
                endpoint(base, path), method,
                body?.let { CredentialCipher.seal(path, it.toString()) },
                headers, maxResponseBytes = 512 * 1024,
            )); status = response.status
            decoded = if (response.body.isBlank()) JsonNull.INSTANCE
            else JsonParser.parseString(response.body)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The session check runs before the failure is mapped, so a session change comes
            // before the status-0 connection error.
            boundary.requireCurrent(version)
            throw AccountFailure(
                0,
                "No se pudo conectar o la respuesta no es válida. Vuelve a intentarlo.",
            )
        }
        boundary.requireCurrent(version)
        // The retry passes the rejected token to refresh and then repeats once with retry = false,
        // so a second 401 becomes an error.
        if (status == 401 && secure && retry) {
            refresh(token); boundary.requireCurrent(version)
            return request(base, path, method, body, true, key, retry = false)
        }
        // The message prefers a non-blank detail, then message, then generic text; a 503 with no
        // body gives "(503)".
        if (status !in 200..299) throw AccountFailure(
            status,
            decoded?.takeIf { it.isJsonObject }?.asJsonObject?.let { text(it, "detail") }?.takeIf { it.isNotBlank() }
                ?: decoded?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                    text(it, "message")
                }?.takeIf { it.isNotBlank() }
                ?: "No se pudo completar la solicitud ($status).",
        )
        // A 2xx reply that is not a JSON object, such as an empty body or an array, yields an
        // empty object.
        return if (decoded?.isJsonObject == true) decoded.asJsonObject else json()
    }
}
