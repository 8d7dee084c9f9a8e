/*
 * Exercises CoreClients end to end against SdkStands servers: registration and login through the
 * session, public and authenticated calls, token refresh, retry after 401, and the order of logout
 * steps. Most tests build a client through s.core with a Watch that records calls and can delay,
 * hold, rewrite or answer them before they reach the real executor. Token state is checked both in
 * the session's subject and in the stand's token store under the tokens key. The stands are closed
 * after each test.
 */
package com.caldelia.sdk

import com.caldelia.sdk.SdkStands.Companion.PASSWORD
import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.CoreFailure
import com.caldelia.sdk.core.HttpCall
import com.caldelia.sdk.core.HttpResult
import com.caldelia.sdk.core.SessionChanged
import com.caldelia.sdk.core.json
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreClientsTest {
    private val s = SdkStands()

    @After fun close() = s.close()

    /**
     * Runs the suspending block to completion and returns the exception of type T it throws; the
     * test fails if none is thrown.
     */
    private inline fun <reified T : Throwable> fails(crossinline block: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { block() } }

    @Test fun createsOneClientPerProductAndSignsIn() = runBlocking<Unit> {
        val core = CoreClients.create(s.context, s.config)
        // create returns the same instance for the same config and refuses a config that differs
        // only in clientId.
        assertSame(core, CoreClients.create(s.context, s.config))
        fails<IllegalArgumentException> { CoreClients.create(s.context, s.config.copy(clientId = "otra-app")) }
        val email = "eva@example.com"
        val auth = core.session
        assertEquals("CONFIRMATION_REQUIRED", auth.authenticate("register",
            json("email" to email, "password" to PASSWORD, "displayName" to "Eva"))["status"].asString)
        assertEquals("ACCEPTED", auth.authenticate("email/request", json("email" to email))["status"].asString)
        // Confirms with the code the auth stand holds for this address, after which login
        // succeeds.
        auth.authenticate("email/confirm", json("email" to email, "code" to s.auth.codeFor(email)))
        auth.login(email, PASSWORD)
        assertEquals("1", auth.subject)
        // The tokens are persisted in the stand's store, and the stored record names the subject.
        assertTrue(s.tokens.get("tokens")!!.contains("\"subject\":\"1\""))
        // refresh cannot be driven through authenticate.
        fails<IllegalArgumentException> { auth.authenticate("refresh", json()) }
    }

    @Test fun authenticatedAndPublicCalls() = runBlocking<Unit> {
        val watch = Watch()
        val core = s.core(watch)
        // plans and announcements answer before sign-in.
        assertTrue(core.plans()["paymentsEnabled"].asBoolean)
        s.notes.announce("Novedad", "Hola")
        assertEquals("Novedad", core.announcements()["items"].asJsonArray[0].asJsonObject["title"].asString)
        val subject = s.signIn(core)
        assertEquals("ana@example.com", core.profile()["email"].asString)
        assertEquals("NONE", core.entitlement()["status"].asString)
        val sent = watch.paths.size
        // A too-short order id is refused locally: the watch records no new request.
        fails<IllegalArgumentException> { core.checkout("corta") }
        assertEquals(sent, watch.paths.size)
        val checkout = core.checkout("pedido-0001-abcdefgh")
        assertEquals("READY", core.verifyCheckout(checkout["providerSessionId"].asString)["status"].asString)
        assertTrue(core.portal()["url"].asString.startsWith("https://"))
        assertFalse(core.playContext()["enabled"].asBoolean)
        assertFalse(core.verifyPlay("compra-1")["entitled"].asBoolean)
        val note = s.notes.notify(subject, "Aviso", "Texto")
        assertEquals(1, core.inbox()["unread"].asInt)
        assertEquals(0, core.markRead(note)["unread"].asInt)
        val device = UUID.randomUUID().toString()
        core.registerDevice(json("installationId" to device))
        assertEquals(setOf(device), s.notes.devicesOf(subject))
        fails<IllegalArgumentException> { core.unregisterDevice("no-es-uuid") }
        assertFalse(core.unregisterDevice(device)["registered"].asBoolean)
        assertEquals(subject, core.business("/v1/gastos", "POST", json("monto" to 5)).asJsonObject["subject"].asString)
        assertEquals(subject, core.deletionScope()["accountId"].asString)
        val request = core.requestDeletion()["requestId"].asString
        val code = s.auth.codeFor("ana@example.com")
        // Picks a code certain to differ from the real one; the failed confirmation leaves the
        // session signed in.
        fails<CoreFailure> { core.confirmDeletion(request, if (code == "0000") "0001" else "0000", true) }
        assertEquals(subject, core.session.subject)
        assertEquals("DELETED", core.confirmDeletion(request, code, true)["status"].asString)
        // A confirmed deletion clears the local session.
        assertEquals("", core.session.subject)
    }

    @Test fun expiringTokenIsRefreshedOnceForConcurrentCallers() = runBlocking<Unit> {
        // Delaying refresh by 300 ms keeps it in flight while the other callers arrive.
        val watch = Watch { if (it.url.endsWith("/refresh")) delay(300); null }
        // 20 s before expiry: inside the 30 s margin, but the rotated token clears the 15 s one.
        val core = s.core(watch, now = { System.currentTimeMillis() + 3_580_000 })
        s.signIn(core)
        // Four concurrent token requests share one refresh and all receive the same token.
        val tokens = List(4) { async(Dispatchers.IO) { core.session.accessToken() } }.awaitAll()
        assertEquals(1, tokens.toSet().size)
        assertEquals(1, watch.count("/refresh"))
    }

    @Test fun unauthorizedCallRefreshesOnceAndRetriesOnce() = runBlocking<Unit> {
        var spoil = 1
        // spoil counts how many business calls still get their bearer replaced with an invalid
        // one; returning null lets every other call through unchanged.
        val watch = Watch { call ->
            if (call.url.startsWith(s.biz.url) && spoil-- > 0)
                real.execute(call.copy(headers = call.headers + ("Authorization" to "Bearer caducado")))
            else null
        }
        val core = s.core(watch)
        val subject = s.signIn(core)
        assertEquals(subject, core.business("/v1/gastos").asJsonObject["subject"].asString)
        // With one spoiled attempt, the 401 triggers one refresh and one retry that succeeds,
        // giving two business calls and one refresh.
        assertEquals(listOf(2, 1), listOf(watch.count("/v1/gastos"), watch.count("/refresh")))
        spoil = 9
        // With every attempt spoiled, the retry also gets 401 and the failure surfaces. No third
        // attempt follows, so the counts rise to four and two.
        assertEquals(401, fails<CoreFailure> { core.business("/v1/gastos") }.status)
        assertEquals(listOf(4, 2), listOf(watch.count("/v1/gastos"), watch.count("/refresh")))
    }

    @Test fun refusedRefreshClearsTheSessionOnlyOn401() = runBlocking<Unit> {
        var busy = true
        val watch = Watch {
            // While busy is set, refresh answers 429 with an error body.
            if (busy && it.url.endsWith("/refresh")) HttpResult(429, """{"code":"RATE_LIMITED","message":"Espera"}""") else null
        }
        val core = s.core(watch)
        val subject = s.signIn(core)
        assertEquals(429, fails<CoreFailure> { core.session.accessToken(true) }.status)
        // A 429 refresh failure leaves the session signed in.
        assertEquals(subject, core.session.subject)
        busy = false
        // Signed out on the server: the refresh token dies with the access token.
        watch.real.execute(HttpCall(s.auth.url + "/v1/account/logout", "POST", "{}",
            mapOf("Authorization" to "Bearer " + core.session.accessToken())))
        // A forced refresh now gets 401, which clears both the subject and the stored tokens.
        assertEquals(401, fails<CoreFailure> { core.session.accessToken(true) }.status)
        assertEquals("", core.session.subject)
        assertNull(s.tokens.get("tokens"))
    }

    @Test fun signInDuringACallFailsItWithSessionChanged() = runBlocking<Unit> {
        val sent = CompletableDeferred<Unit>()
        val held = CompletableDeferred<Unit>()
        // Holds the business request after it is sent, leaving a window in which to sign in again.
        val watch = Watch { if (it.url.startsWith(s.biz.url)) { sent.complete(Unit); held.await() }; null }
        val core = s.core(watch)
        s.signIn(core)
        val call = async(Dispatchers.IO) { runCatching { core.business("/v1/gastos") } }
        sent.await()
        core.session.login("ana@example.com", PASSWORD)
        held.complete(Unit)
        // The held call completes after login has replaced the session, so it fails with
        // SessionChanged.
        assertTrue(call.await().exceptionOrNull() is SessionChanged)
    }

    @Test fun logoutClearsLocallyFirstThenRevokes() = runBlocking<Unit> {
        var subjectAtRevoke: String? = null
        lateinit var core: CoreClients
        // Records the session subject at the moment the revoke request is sent.
        val watch = Watch { if (it.url.endsWith("/logout")) subjectAtRevoke = core.session.subject; null }
        core = s.core(watch)
        s.signIn(core)
        val token = core.session.accessToken()
        core.session.logout()
        // The subject was already cleared when the revoke went out.
        assertEquals("", subjectAtRevoke)
        assertNull(s.tokens.get("tokens"))
        // The revoke took effect on the server: the old access token now gets 401 from the
        // business service.
        assertEquals(401, watch.real.execute(HttpCall(s.biz.url + "/v1/gastos",
            headers = mapOf("Authorization" to "Bearer $token"))).status)
    }
}
