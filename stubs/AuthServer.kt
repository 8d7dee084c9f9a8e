/*
 * Stand-in for the Auth Service behind AccountConfig.authBaseUrl and CoreConfig.authUrl (sign-in,
 * codes by e-mail, sessions, profile, guests, Google config, account deletion), which can't be had
 * here. It serves one application client; accounts, codes and tokens live in memory. The fields
 * CredentialCipher seals are opened with the private half of the app's key
 * (stubs/credential-encryption-private.json, read from the project root). The 4-digit codes it
 * "e-mails" are shown only to a test through [codeFor]. The other stand-ins check bearer tokens
 * through [subject].
 */
package com.caldelia.stubs

import com.caldelia.sdk.core.json
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPrivateKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

class AuthServer(
    val application: String,
    val clientId: String,
    privateKey: File = File("stubs/credential-encryption-private.json"),
) : StubServer() {
    private class Account(val id: String, val email: String, var name: String, var password: String, var confirmed: Boolean)
    private class Session(val subject: String) { var revoked = false }

    private val accounts = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<Pair<String, String>, String>()
    private val mail = mutableMapOf<String, String>()
    private val access = mutableMapOf<String, Pair<Session, Long>>()
    private val refresh = mutableMapOf<String, Session>()
    private val guests = mutableMapOf<String, String>()
    private val deletions = mutableMapOf<String, String>()
    private val random = SecureRandom()
    private val decoder = Base64.getUrlDecoder()
    private var nextId = 1L
    private val jwk = JsonParser.parseString(privateKey.readText()).asJsonObject
    private val key = KeyFactory.getInstance("RSA").generatePrivate(RSAPrivateKeySpec(big("n"), big("d")))

    /** Web client id Google sign-in is offered with; blank (the default) leaves it disabled. */
    @Volatile var googleClientId = ""

    /** client_id and app_id written into issued access tokens; a test may set others to imitate a token for another app. */
    @Volatile var tokenAudience = clientId to application

    /** The last code e-mailed to [email] (confirmation, password reset or deletion). */
    @Synchronized
    fun codeFor(email: String): String = mail[email.trim().lowercase()] ?: error("No se envió ningún código a $email")

    /** A confirmed account, as if registered and confirmed through the app; gives its subject. */
    @Synchronized
    fun account(email: String, password: String, displayName: String = "Prueba"): String =
        Account("${nextId++}", email.trim().lowercase(), displayName, password, true).also { accounts[it.email] = it }.id

    /** Subject of a live access token this service issued, else 401. */
    @Synchronized
    fun subject(bearer: String?): String {
        val (session, exp) = access[bearer] ?: fail(401, "UNAUTHORIZED", "Inicia sesión")
        if (session.revoked || exp <= Instant.now().epochSecond) fail(401, "UNAUTHORIZED", "La sesión ya no es válida. Inicia sesión.")
        return session.subject
    }

    override fun route(call: Call): JsonObject = when ("${call.method} ${call.path}") {
        "POST /v1/auth/register" -> unseal(call).let { body ->
            val email = email(body)
            val password = text(body, "password")
            val name = text(body, "displayName").trim()
            if (password.length !in 12..72 || name.length !in 1..60)
                fail(400, "INVALID_ACCOUNT", "Introduce un nombre y una contraseña de 12 a 72 caracteres.")
            if (accounts[email]?.confirmed == true) fail(409, "EMAIL_TAKEN", "Ya existe una cuenta con ese correo.")
            accounts[email] = Account(accounts[email]?.id ?: "${nextId++}", email, name, password, false)
            send(email, "confirm")
            call.status = 201
            json("status" to "CONFIRMATION_REQUIRED")
        }
        "POST /v1/auth/email/request" -> accepted(call) { if (accounts[it]?.confirmed == false) send(it, "confirm") }
        "POST /v1/auth/email/confirm" -> {
            client(text(call.body, "clientId"))
            val email = email(call.body)
            redeem(email, "confirm", text(call.body, "code"))
            accounts.getValue(email).confirmed = true
            json("status" to "CONFIRMED")
        }
        "POST /v1/auth/login" -> unseal(call).let { body ->
            val account = accounts[email(body)]?.takeIf { it.password == text(body, "password") }
                ?: fail(401, "INVALID_CREDENTIALS", "Correo o contraseña incorrectos.")
            if (!account.confirmed) fail(403, "EMAIL_NOT_CONFIRMED", "Confirma tu correo antes de iniciar sesión.")
            issue(Session(account.id))
        }
        "POST /v1/auth/refresh" -> {
            client(text(call.body, "clientId"))
            val session = refresh.remove(text(call.body, "refreshToken"))?.takeUnless { it.revoked }
                ?: fail(401, "INVALID_REFRESH", "La sesión caducó. Inicia sesión de nuevo.")
            issue(session)
        }
        "POST /v1/auth/password/request" -> accepted(call) { if (it in accounts) send(it, "reset") }
        "POST /v1/auth/password/reset" -> unseal(call).let { body ->
            val email = email(body)
            val password = text(body, "password")
            if (password.length !in 12..72) fail(400, "WEAK_PASSWORD", "La contraseña debe tener de 12 a 72 caracteres.")
            redeem(email, "reset", text(body, "code"))
            accounts.getValue(email).password = password
            revokeAll(accounts.getValue(email).id)
            json("status" to "PASSWORD_RESET")
        }
        "GET /v1/auth/google/config" -> {
            client(call.query["clientId"].orEmpty())
            json("enabled" to googleClientId.isNotBlank(), "clientId" to googleClientId)
        }
        "GET /v1/auth/google/challenge" -> {
            client(call.query["clientId"].orEmpty())
            json("clientId" to googleClientId, "nonce" to token(), "expiresAt" to Instant.now().plusSeconds(300).toString())
        }
        "POST /v1/auth/google" -> fail(403, "GOOGLE_DISABLED", "El acceso con Google no está habilitado.")
        "POST /v1/auth/guest/sessions", "POST /public/guest/sessions" -> {
            client(text(call.body, "clientId"))
            if (call.path.startsWith("/v1") && text(call.body, "application") != application)
                fail(400, "INVALID_APPLICATION", "Aplicación no reconocida")
            val installation = UUID.fromString(text(call.body, "installationId")).toString()
            call.status = 201
            json("guestId" to guests.getOrPut(installation) { UUID.randomUUID().toString() }, "clientId" to clientId,
                "application" to application, "token" to token(), "expiresAt" to Instant.now().plus(Duration.ofDays(30)).toString())
        }
        "POST /v1/account/logout" -> {
            subject(call.bearer)
            access.getValue(call.bearer!!).first.revoked = true
            json("status" to "LOGGED_OUT")
        }
        "GET /v1/account/profile" -> owner(call).let { json("id" to it.id, "email" to it.email, "displayName" to it.name) }
        "GET /v1/account/deletion/scope" -> owner(call).let {
            json("accountId" to it.id, "email" to it.email, "application" to application,
                "deletes" to listOf("perfil", "sesiones", "suscripciones", "notificaciones"),
                "pendingRequest" to deletions.entries.firstOrNull { (_, subject) -> subject == it.id }?.key)
        }
        "POST /v1/account/deletion/requests" -> owner(call).let { account ->
            deletions.values.remove(account.id)
            val request = UUID.randomUUID().toString()
            deletions[request] = account.id
            send(account.email, "deletion")
            call.status = 201
            json("requestId" to request, "status" to "PENDING_CONFIRMATION")
        }
        "POST /v1/account/deletion/cancel" -> owner(call).let { account ->
            codes.remove(account.email to "deletion")
            json("cancelled" to deletions.values.remove(account.id))
        }
        else -> {
            val request = call.parts.getOrNull(4)
            if (call.method != "POST" || call.parts.size != 6 || !call.path.startsWith("/v1/account/deletion/requests/") ||
                call.parts[5] != "confirm") notFound()
            val account = owner(call)
            if (deletions[request] != account.id) fail(404, "DELETION_NOT_FOUND", "No hay una solicitud de eliminación pendiente.")
            if (call.body["acknowledged"]?.asBoolean != true) fail(400, "NOT_ACKNOWLEDGED", "Confirma que entiendes la eliminación.")
            redeem(account.email, "deletion", text(call.body, "code"))
            deletions.remove(request)
            accounts.remove(account.email)
            revokeAll(account.id)
            json("status" to "DELETED")
        }
    }

    private fun owner(call: Call): Account = subject(call.bearer).let { id -> accounts.values.first { it.id == id } }

    private fun client(id: String) {
        if (id != clientId) fail(400, "INVALID_CLIENT", "Cliente no reconocido")
    }

    private fun email(body: JsonObject) = text(body, "email").trim().lowercase()
        .takeIf { it.matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) } ?: fail(400, "INVALID_EMAIL", "Introduce un correo válido.")

    /** Answers the same whether or not the account exists, so nothing tells which addresses are registered. */
    private fun accepted(call: Call, action: (String) -> Unit): JsonObject {
        client(text(call.body, "clientId"))
        action(email(call.body))
        call.status = 202
        return json("status" to "ACCEPTED")
    }

    private fun send(email: String, purpose: String) {
        val code = "%04d".format(random.nextInt(10_000))
        codes[email to purpose] = code
        mail[email] = code
    }

    private fun redeem(email: String, purpose: String, code: String) {
        if (codes[email to purpose] != code || email !in accounts) fail(400, "INVALID_CODE", "El código no es válido o caducó.")
        codes.remove(email to purpose)
    }

    private fun revokeAll(subject: String) =
        (access.values.map { it.first } + refresh.values).filter { it.subject == subject }.forEach { it.revoked = true }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    /** A JWT-shaped access token (payload sub, client_id, app_id, exp) and a fresh refresh token for [session]. */
    private fun issue(session: Session): JsonObject {
        val exp = Instant.now().epochSecond + LIFETIME
        val encode = { value: JsonObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(value.toString().toByteArray()) }
        val accessToken = encode(json("alg" to "none", "typ" to "JWT")) + "." + encode(json("sub" to session.subject,
            "client_id" to tokenAudience.first, "app_id" to tokenAudience.second, "exp" to exp, "jti" to UUID.randomUUID().toString())) + "." + token()
        val refreshToken = token()
        access[accessToken] = session to exp
        refresh[refreshToken] = session
        return json("accessToken" to accessToken, "refreshToken" to refreshToken, "expiresIn" to LIFETIME, "tokenType" to "Bearer")
    }

    /** Opens each field sealed by CredentialCipher for this path and client; anything else is refused. */
    private fun unseal(call: Call): JsonObject {
        val sentClient = text(call.body, "clientId").also(::client)
        val fields = call.body.keySet().filterNot { it == "clientId" }.sorted()
        return JsonObject().apply {
            fields.forEach { field ->
                val (header, sealedKey, iv, data, tag) = text(call.body, field).split(".")
                val head = JsonParser.parseString(String(decoder.decode(header))).asJsonObject
                if (text(head, "kid") != text(jwk, "kid")) fail(400, "UNKNOWN_KEY", "Clave de cifrado desconocida")
                val cek = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                    init(Cipher.DECRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
                }.doFinal(decoder.decode(sealedKey))
                val claims = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, decoder.decode(iv)))
                    updateAAD(header.toByteArray(Charsets.US_ASCII))
                }.doFinal(decoder.decode(data) + decoder.decode(tag)).let { JsonParser.parseString(String(it)).asJsonObject }
                if (text(claims, "path") != call.path || text(claims, "clientId") != sentClient ||
                    claims["fields"].asJsonArray.map { it.asString } != fields ||
                    abs(Instant.now().epochSecond - claims["iat"].asLong) > 300
                ) fail(400, "INVALID_SEAL", "Campo cifrado no válido")
                add(field, claims.getAsJsonObject("body")[field])
            }
        }
    }

    private fun big(name: String) = BigInteger(1, decoder.decode(text(jwk, name)))

    private companion object {
        const val LIFETIME = 3600L
    }
}
