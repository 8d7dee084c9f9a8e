/*
 * Keeps the signed-in session: tokens are loaded from the ValueStore at construction, replaced by
 * a successful login or google call or a refresh, and wiped by clear and logout. An epoch counter
 * goes up at each login or google start and at each clear. Callers capture it before a network
 * call and check it under monitor before writing, so a response from an older session throws
 * SessionChanged. accessToken returns the cached token until it nears expiry and refreshes one
 * call at a time. The top-level helpers build JSON bodies and turn an HttpResult into a JsonObject
 * or a CoreFailure.
 */
package com.caldelia.sdk.core

import com.caldelia.sdk.security.ValueStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sesión autenticada del SDK.
 *
 * - Tokens en memoria y persistidos en el [ValueStore].
 * - Rotación bajo un Mutex: refreshes concurrentes reutilizan el token ya
 *   rotado por otra llamada.
 * - Epoch de sesión verificado en cada mutación: una respuesta tardía de otra
 *   sesión (logout/cuenta cambiada durante la llamada) no puede escribir tokens.
 */
class AuthSession(
    private val config: CoreConfig,
    private val http: HttpTransport,
    private val store: ValueStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * A coroutine Mutex because the lock is held across the suspending refresh request, which a
     * synchronized block cannot span.
     */
    private val rotation = Mutex()
    /**
     * Guards tokens and epoch together, so a snapshot and each check-then-write see one consistent
     * state.
     */
    private val monitor = Any()
    private val epoch = AtomicLong(0)

    /**
     * Volatile because accessToken and logout read tokens outside monitor.
     */
    @Volatile
    private var tokens: JsonObject? =
        store.get("tokens")?.let { JsonParser.parseString(it).asJsonObject }

    val subject: String
        get() = synchronized(monitor) { tokens?.get("subject")?.asString.orEmpty() }

    /** Sujeto y epoch de la sesión actual. */
    fun snapshot(): SessionSnapshot = synchronized(monitor) {
        SessionSnapshot(tokens?.get("subject")?.asString.orEmpty(), epoch.get())
    }

    /**
     * Equal only if subject and epoch both match, so logout followed by a login of the same
     * subject still returns false.
     */
    fun current(snapshot: SessionSnapshot) = snapshot == this.snapshot()

    private fun requireCurrent(generation: Long) {
        // Callers hold monitor, so the check and the following write cannot be split by clear.
        if (epoch.get() != generation) throw SessionChanged()
    }

    /** Login por correo. Devuelve la respuesta JSON. */
    suspend fun login(email: String, password: String): JsonObject =
        authenticate("login", json("email" to email, "password" to password))

    /** Registro, login Google y recuperación de contraseña por el canal. */
    suspend fun authenticate(action: String, body: JsonObject): JsonObject {
        // Any other action throws IllegalArgumentException before a request is sent.
        require(action in setOf(
            "login", "google", "register", "email/request", "email/confirm",
            "password/request", "password/reset",
        ))
        // Only login and google start a new epoch, so a refresh or older login still in flight
        // fails its check; the other actions store no tokens.
        val generation = if (action in setOf("login", "google")) {
            withContext(io) {
                synchronized(monitor) { epoch.incrementAndGet(); epoch.get() }
            }
        } else {
            epoch.get()
        }
        // deepCopy keeps the caller's body free of the added clientId.
        val full = body.deepCopy().apply { addProperty("clientId", config.clientId) }
        val raw = http.execute(HttpCall(
            url = endpoint(config.authUrl, "/v1/auth/$action"),
            method = "POST",
            body = withContext(io) {
                CredentialCipher.seal("/v1/auth/$action", full.toString())
            },
        ))
        // A non-2xx status throws CoreFailure here, before any epoch check.
        val response = parse(raw)
        withContext(io) {
            synchronized(monitor) {
                // Example: login captures epoch 5 and clear runs during the call, making it 6;
                // SessionChanged is thrown and the response is not returned.
                requireCurrent(generation)
                if (action in setOf("login", "google")) accept(response, generation)
            }
        }
        return response
    }

    private fun accept(obj: JsonObject, generation: Long) {
        requireCurrent(generation)
        val access = obj["accessToken"]?.asString
            ?: error("Auth no entregó access token")
        val refresh = obj["refreshToken"]?.asString
            ?: error("Auth no entregó refresh token")
        // The refresh token must be 1 to 20000 characters; an empty access token fails the
        // three-part check below.
        require(access.length <= 20_000 && refresh.length in 1..20_000)
        // Payload sin firma: se usa solo para validar sujeto/scope y el corte preventivo.
        val parts = access.split('.')
        require(parts.size == 3)
        val claims = JsonParser.parseString(String(
            Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8,
        )).asJsonObject
        val subject = claims["sub"]?.asString.orEmpty()
        // A positive decimal with no leading zero: "42" passes, "042" and "" fail.
        require(subject.matches(Regex("[1-9][0-9]*")))
        require(
            claims["app_id"]?.asString == config.product &&
                claims["client_id"]?.asString == config.clientId,
        )
        // A missing exp becomes 0 and fails the next check.
        val exp = claims["exp"]?.asLong ?: 0L
        require(exp > now() / 1000)
        val stored = json(
            "accessToken" to access,
            "refreshToken" to refresh,
            "subject" to subject,
            "exp" to exp,
        )
        // Persisted before the in-memory swap; if put throws, memory keeps the old tokens.
        store.put("tokens", stored.toString())
        tokens = stored
    }

    /** Vigente o rotado: refreshea con margen de ~30 s o si force. */
    suspend fun accessToken(force: Boolean = false): String {
        val generation = epoch.get()
        val current = tokens?.get("accessToken")?.asString
            ?: throw CoreFailure(401, "NO_SESSION", "Inicia sesión")
        // Example: exp 1000 s is 1000000 ms; at now 960000 the cached token is returned, at now
        // 975000 a refresh starts.
        if (!force && (tokens?.get("exp")?.asLong ?: 0L) * 1000 > now() + 30_000) {
            return current
        }
        return rotation.withLock {
            synchronized(monitor) { requireCurrent(generation) }
            // Re-read after the lock because another caller may have rotated or cleared meanwhile;
            // the 15 s margin lets a token just rotated by that caller be reused.
            val latest = tokens ?: throw CoreFailure(401, "NO_SESSION", "Inicia sesión")
            // Otra llamada ya rotó mientras esperábamos el lock.
            if (latest["accessToken"].asString != current &&
                latest["exp"].asLong * 1000 > now() + 15_000
            ) {
                return latest["accessToken"].asString
            }
            try {
                // Unlike authenticate, this body is sent as plain JSON text without
                // CredentialCipher.
                val raw = http.execute(HttpCall(
                    url = endpoint(config.authUrl, "/v1/auth/refresh"),
                    method = "POST",
                    body = json(
                        "clientId" to config.clientId,
                        "refreshToken" to latest["refreshToken"].asString,
                    ).toString(),
                ))
                val rotated = parse(raw)
                withContext(io) {
                    // Validation errors from accept are not CoreFailure, so the catch below leaves
                    // the session as it was.
                    synchronized(monitor) { accept(rotated, generation) }
                }
            } catch (e: CoreFailure) {
                withContext(io) {
                    synchronized(monitor) {
                        // Only a 401 for the epoch this call started in clears, so a refresh
                        // failing after a new login cannot wipe the new tokens.
                        if (e.status == 401 && epoch.get() == generation) clear()
                    }
                } // 429/red: NO se borra la sesión.
                throw e
            }
            synchronized(monitor) {
                requireCurrent(generation)
                // Non-null here: accept just stored tokens, and a clear since then would have
                // bumped the epoch and thrown first.
                tokens!!["accessToken"].asString
            }
        }
    }

    fun clear() {
        synchronized(monitor) {
            // Bumping first makes every call holding an older generation fail its check.
            epoch.incrementAndGet()
            tokens = null
            store.put("tokens", null)
        }
    }

    /** Revoca en servidor y limpia. Sin sesión: solo resetea localmente. */
    suspend fun logout() {
        // Read before clear so the revocation request can still carry it.
        val token = tokens?.get("accessToken")?.asString
        withContext(io) { clear() }
        // The local session is already gone even if the revocation request below throws.
        token ?: return
        http.execute(HttpCall(
            url = endpoint(config.authUrl, "/v1/account/logout"),
            method = "POST",
            body = "{}",
            headers = mapOf("Authorization" to "Bearer $token"),
        ))
    }
}

fun json(vararg values: Pair<String, Any?>): JsonObject {
    val gson = Gson()
    return JsonObject().apply {
        // Gson turns each value into a tree, so a Long stays numeric and a null value is stored as
        // JsonNull.
        values.forEach { (k, v) -> add(k, gson.toJsonTree(v)) }
    }
}

fun parseJson(result: HttpResult): JsonElement {
    // A body that is not JSON yields null, so error responses still map to a CoreFailure.
    val element = runCatching { JsonParser.parseString(result.body) }.getOrNull()
    // Example: status 404 with an HTML body gives code "HTTP_404" and the generic message.
    if (result.status !in 200..299) {
        val error = element?.takeIf { it.isJsonObject }?.asJsonObject
        throw CoreFailure(
            status = result.status,
            code = error?.get("code")?.asString ?: "HTTP_${result.status}",
            message = error?.get("message")?.asString ?: error?.get("detail")?.asString ?: "No se pudo completar la operación",
            traceId = error?.get("traceId")?.asString
        )
    }
    // A 2xx response with an empty or blank body becomes an empty object.
    if (result.body.isBlank()) return JsonObject()
    // A non-blank 2xx body that fails to parse is reported with status 0.
    return element ?: throw CoreFailure(0, "INVALID_JSON", "El servicio devolvió una respuesta inválida")
}

fun parse(result: HttpResult): JsonObject {
    val parsed = parseJson(result)
    // Arrays and primitives are rejected, so callers can index fields directly.
    if (!parsed.isJsonObject) throw CoreFailure(0, "INVALID_CONTRACT", "Se esperaba un objeto JSON")
    return parsed.asJsonObject
}
