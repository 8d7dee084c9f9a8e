/*
 * Checks SDK rules that need no server: how endpoint joins a base URL and a path, which CoreConfig
 * URLs are accepted, which auth bodies CredentialCipher seals, how parse turns HTTP results into
 * JSON or a CoreFailure, and what ErrorReporter keeps in a technical event. Every refusal is
 * expected as an IllegalArgumentException through the refused helper.
 */
package com.caldelia.sdk

import com.caldelia.sdk.core.CoreConfig
import com.caldelia.sdk.core.CoreFailure
import com.caldelia.sdk.core.CredentialCipher
import com.caldelia.sdk.core.ErrorReporter
import com.caldelia.sdk.core.HttpResult
import com.caldelia.sdk.core.endpoint
import com.caldelia.sdk.core.json
import com.caldelia.sdk.core.parse
import com.caldelia.sdk.core.parseJson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {
    private fun refused(block: () -> Any) = assertThrows(IllegalArgumentException::class.java) { block() }

    @Test fun endpointAcceptsOnlyPlainPaths() {
        // The base's trailing slash and the path's leading slash merge into one, and the query is
        // kept.
        assertEquals("https://a.test/v1/x?y=1", endpoint("https://a.test/", "/v1/x?y=1"))
        // Refused: a relative path, a protocol-relative host, a fragment, dot segments whether
        // literal or percent-encoded, and an encoded backslash.
        listOf("v1/x", "//otro.test/x", "/a#b", "/a/../b", "/a/%2E%2E/b", "/a/./b", "/a%5Cb")
            .forEach { path -> refused { endpoint("https://a.test", path) } }
    }

    @Test fun configNeedsHttpsOrAnExplicitLocalHost() {
        val ok = "https://auth.test"
        // Plain http is accepted only for localhost and only when allowLocalHttp is set.
        CoreConfig("gastos", "android-app", "http://localhost:8080", ok, ok, ok, allowLocalHttp = true)
        // Refused: a product name with a space, local http without the flag, http to a non-local
        // host even with the flag, a URL carrying user info, and a business URL with a query.
        listOf(
            { CoreConfig("gastos app", "android-app", ok, ok, ok, ok) },
            { CoreConfig("gastos", "android-app", "http://localhost:8080", ok, ok, ok) },
            { CoreConfig("gastos", "android-app", "http://auth.test", ok, ok, ok, allowLocalHttp = true) },
            { CoreConfig("gastos", "android-app", ok, "https://yo@pagos.test", ok, ok) },
            { CoreConfig("gastos", "android-app", ok, ok, ok, ok, businessUrl = "https://api.test?x=1") },
        ).forEach { refused(it) }
    }

    @Test fun cipherSealsCredentialFieldsOnly() {
        // operation drops the query and maps the alternate reset path to the canonical one;
        // refresh has no sealed operation.
        assertEquals("/v1/auth/login", CredentialCipher.operation("/v1/auth/login?next=1"))
        assertEquals("/v1/auth/password/reset", CredentialCipher.operation("/cuenta/password-reset"))
        assertNull(CredentialCipher.operation("/v1/auth/refresh"))
        val body = json("clientId" to "android-app", "email" to "eva@example.com", "password" to "clave-segura-1").toString()
        // Bodies for operations without a mapping pass through unchanged.
        assertEquals(body, CredentialCipher.seal("/v1/auth/refresh", body))
        val sealed = JsonParser.parseString(CredentialCipher.seal("/v1/auth/login", body)).asJsonObject
        assertEquals(setOf("clientId", "email", "password"), sealed.keySet())
        assertEquals("android-app", sealed["clientId"].asString)
        // clientId stays readable, while email and password each become a five-part dotted value
        // with no plaintext left.
        assertEquals(listOf(5, 5), listOf("email", "password").map { sealed[it].asString.split('.').size })
        assertFalse(sealed.toString().contains("clave-segura") || sealed.toString().contains("eva@"))
        // Sealing refuses an oversized field, a body of seventeen fields, and a body with no
        // credential field.
        refused { CredentialCipher.seal("/v1/auth/login", json("email" to "x".repeat(20_000)).toString()) }
        refused { CredentialCipher.seal("/v1/auth/login", JsonObject().apply { repeat(17) { addProperty("f$it", 1) } }.toString()) }
        refused { CredentialCipher.seal("/v1/auth/login", json("clientId" to "android-app").toString()) }
    }

    @Test fun parseJsonMapsFailures() {
        fun failure(result: HttpResult) = assertThrows(CoreFailure::class.java) { parse(result) }
            .let { listOf(it.status, it.code, it.message, it.traceId) }
        assertEquals(listOf(409, "EMAIL_TAKEN", "Ya existe", "t-1"),
            failure(HttpResult(409, """{"code":"EMAIL_TAKEN","message":"Ya existe","traceId":"t-1"}""")))
        // Without a code in the body, the failure code is HTTP plus the status, and detail serves
        // as the message; a non-JSON body gets a generic message.
        assertEquals(listOf(400, "HTTP_400", "Detalle", null), failure(HttpResult(400, """{"detail":"Detalle"}""")))
        assertEquals(listOf(502, "HTTP_502", "No se pudo completar la operación", null), failure(HttpResult(502, "<html>")))
        // A success with unparseable JSON fails as INVALID_JSON, and a non-object fails as
        // INVALID_CONTRACT; a 204 with an empty body yields an empty object.
        assertEquals("INVALID_JSON", failure(HttpResult(200, "{roto"))[1])
        assertEquals("INVALID_CONTRACT", failure(HttpResult(200, "[1]"))[1])
        assertEquals(JsonObject(), parseJson(HttpResult(204, "")))
    }

    @Test fun technicalEventDropsTheMessageAndKeeps16Frames() {
        val failure = IllegalStateException("tarjeta 4111").apply {
            stackTrace = Array(30) { StackTraceElement("Gastos", "paso$it", "Gastos.kt", it) }
        }
        // Passing true yields the production environment.
        val event = ErrorReporter.technicalEvent(failure, true, "1.2")
        assertEquals(listOf("", "production", "java.lang.IllegalStateException"),
            listOf("message", "environment", "errorType").map(event::get))
        // Only 16 of the 30 frames are kept, and the message that held the card-like number is
        // blanked.
        assertEquals(16, (event["stackTrace"] as String).lines().size)
        assertFalse(event.values.joinToString().contains("4111"))
    }
}
