/*
 * Encrypts each sensitive field of an auth request body separately as a compact JWE string, with a
 * fresh AES-256-GCM key per field that is wrapped by RSA-OAEP-256. seal uses operation to map the
 * request path to an auth operation, and returns bodies for other paths unchanged. The RSA key
 * starts as the bundled JWK resource and can be replaced through configurePublicKey. The key is
 * parsed lazily and cached until the next configuration. clientId is copied to the output in clear
 * and is also bound inside every field's claims.
 */
package com.caldelia.sdk.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Cifra únicamente campos sensibles enviados al Auth Service.
 */
object CredentialCipher {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()
    /**
     * Parsed kid and key pair; null means the next seal parses configured again.
     */
    @Volatile private var cached: Pair<String, RSAPublicKey>? = null
    @Volatile private var configured =
        requireNotNull(CredentialCipher::class.java.getResourceAsStream(
            "/credential-encryption-public.json"
        )) { "Falta la publica RSA del SDK" }.use { String(it.readBytes()) }

    @Synchronized
    fun configurePublicKey(jwk: String) {
        // Parsing first makes an invalid JWK throw before the current key is replaced.
        parsePublic(jwk)
        configured = jwk
        cached = null
    }

    private fun parsePublic(jwk: String): Pair<String, RSAPublicKey> {
        val value = JsonParser.parseString(jwk).asJsonObject
        // Only an RSA encryption public JWK passes; any private member d, p or q is refused.
        require(value["kty"]?.asString == "RSA" && value["use"]?.asString == "enc" &&
            value["alg"]?.asString == "RSA-OAEP-256" &&
            !value.has("d") && !value.has("p") && !value.has("q"))
        { "Solo se admite la publica de Auth" }
        // n and e are base64url unsigned big-endian bytes, so signum 1 keeps them positive.
        val modulus = BigInteger(1, decoder.decode(value["n"].asString))
        require(modulus.bitLength() >= 2048)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(modulus, BigInteger(1, decoder.decode(value["e"].asString)))
        ) as RSAPublicKey
        return value["kid"].asString.also { require(it.isNotBlank() && it.length <= 128) } to
            publicKey
    }

    /**
     * The query is stripped first, so "/api/password-reset?x=1" maps to "/v1/auth/password/reset";
     * the reset check runs before login and register.
     */
    fun operation(path: String): String? = when {
        path.substringBefore('?').let {
            it.endsWith("/password/reset") || it.endsWith("/password-reset")
        } -> "/v1/auth/password/reset"
        path.substringBefore('?').endsWith("/login") -> "/v1/auth/login"
        path.substringBefore('?').endsWith("/register") -> "/v1/auth/register"
        else -> null
    }

    fun seal(path: String, body: String): String {
        val operation = operation(path) ?: return body
        val root = JsonParser.parseString(body).asJsonObject
        val fields = root.keySet().filterNot { it == "clientId" }.sorted()
        // Between one and sixteen fields besides clientId are allowed, and none may be named
        // payload.
        require(fields.isNotEmpty() && fields.size <= 16 && "payload" !in fields)

        val (kid, key) = cached ?: parsePublic(configured).also { cached = it }
        val header = encoder.encodeToString(json(
            "alg" to "RSA-OAEP-256", "enc" to "A256GCM",
            "typ" to "caldelia-credential-fields+jwe", "kid" to kid
        ).toString().toByteArray())
        // Seconds since the epoch; every field shares this iat and jti, tying them to one
        // operation.
        val now = System.currentTimeMillis() / 1000
        val operationId = UUID.randomUUID().toString()
        val encrypted = JsonObject()
        root["clientId"]?.let {
            // clientId must be a JSON string.
            require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
            encrypted.add("clientId", it)
        }
        fields.forEach { field ->
            val claims = json(
                "iat" to now, "jti" to operationId, "path" to operation,
                "fields" to Gson().toJsonTree(fields), "clientId" to root["clientId"],
                "body" to json(field to root[field])
            )
            // A new 32-byte key is generated for each field and wrapped with OAEP using SHA-256
            // and MGF1 SHA-256.
            val cek = ByteArray(32).also(random::nextBytes)
            val encryptedKey = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                .apply { init(Cipher.ENCRYPT_MODE, key, OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
                )) }.doFinal(cek)
            val iv = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, iv))
                // The base64url header is the AAD, so altering it makes decryption fail.
                cek.fill(0); updateAAD(header.toByteArray(Charsets.US_ASCII))
            }
            // GCM output is ciphertext followed by the 16-byte tag, which the next step splits
            // apart.
            val sealed = cipher.doFinal(claims.toString().toByteArray())
            // Compact order: header, wrapped key, IV, ciphertext, tag.
            encrypted.addProperty(field, listOf(
                header, encoder.encodeToString(encryptedKey), encoder.encodeToString(iv),
                encoder.encodeToString(sealed.copyOfRange(0, sealed.size - 16)),
                encoder.encodeToString(sealed.copyOfRange(sealed.size - 16, sealed.size))
            ).joinToString("."))
        }
        // The whole sealed body may not exceed 16384 bytes.
        return encrypted.toString().also {
            require(it.toByteArray().size <= 16384)
        }
    }
}
