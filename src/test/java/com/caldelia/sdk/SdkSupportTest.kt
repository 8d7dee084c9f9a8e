/*
 * Exercises the SDK's support classes against the in-memory servers of a fresh SdkStands in each
 * test: the error reporter, the encrypted offline store, the offline-write rule, connectivity
 * tracking and guest registration. Each test runs inside runBlocking, so its suspend calls run in
 * order on the test thread. Robolectric's shadows supply the connectivity manager and the log, and
 * tests drive both directly. Server refusals come back as CoreFailure, and tests assert on the
 * status it carries.
 */
package com.caldelia.sdk

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import com.caldelia.sdk.core.CoreFailure
import com.caldelia.sdk.core.EncryptedOfflineStore
import com.caldelia.sdk.core.ErrorReporter
import com.caldelia.sdk.core.GuestClient
import com.caldelia.sdk.core.GuestDevice
import com.caldelia.sdk.core.OfflineWrite
import com.caldelia.sdk.core.OfflineWriteRule
import com.caldelia.sdk.core.ValidatedConnectivity
import com.caldelia.sdk.core.guest.GuestRegistration
import com.caldelia.sdk.core.json
import com.caldelia.sdk.security.DataScope
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SdkSupportTest {
    private val s = SdkStands()

    @After fun close() = s.close()

    /**
     * A data class compares by value, so a loaded copy equals the saved one.
     */
    data class Draft(val title: String, val cents: Long)

    @Test fun reporterSendsSanitizedEventsAndRetries() = runBlocking<Unit> {
        val core = s.core()
        val subject = s.signIn(core)
        var attempts = 0
        // The first token handed out is "caducado", which the server rejects. attempts reaches 2
        // only if the reporter retries once with a fresh token. An empty subject is sent as null.
        val reporter = ErrorReporter(s.errs.url, { core.session.subject.ifBlank { null } },
            { if (attempts++ == 0) "caducado" else core.session.accessToken() }, false, "1.0", "gastos")
        // The message holds digits that look like a card number. The assertions below expect the
        // message to be sent empty and the digits to appear nowhere in the event.
        reporter.capture(IllegalStateException("tarjeta 4111"))
        // The upload may finish after capture returns, so the event list is polled every 200 ms
        // for up to 30 s.
        withTimeout(30_000) { while (s.errs.events().isEmpty()) delay(200) }
        val event = s.errs.events().single()
        assertEquals(listOf(subject, "java.lang.IllegalStateException", ""),
            listOf("subject", "errorType", "message").map { event[it].asString })
        assertFalse(event.toString().contains("4111"))
        assertEquals(2, attempts)
        val now = Instant.now().toString()
        assertTrue(reporter.submitSuggestion(UUID.randomUUID().toString(), now, "Añadir gráficos"))
        val elsewhere = ErrorReporter(s.errs.url, { subject }, { core.session.accessToken() }, false, "1.0", "otra")
        // The only difference from reporter is the last argument, "otra" instead of "gastos", and
        // that alone turns the suggestion into a refusal.
        assertFalse(elsewhere.submitSuggestion(UUID.randomUUID().toString(), now, "Añadir gráficos"))
        listOf(reporter, elsewhere).forEach(ErrorReporter::close)
    }

    @Test fun offlineStoreKeepsObjectsPerScope() = runBlocking<Unit> {
        val mine = EncryptedOfflineStore.open(s.context, DataScope("gastos", "borradores"), Draft::class.java)
        val other = EncryptedOfflineStore.open(s.context, DataScope("otra", "borradores"), Draft::class.java)
        mine.save("g1", Draft("Cena", 4200))
        assertEquals(Draft("Cena", 4200), mine.load("g1"))
        // Same key, other scope: nothing is found, so each scope keeps its own entries.
        assertNull(other.load("g1"))
        // Saving null removes the entry, so the load below gives null.
        mine.save("g1", null)
        assertNull(mine.load("g1"))
    }

    @Test fun offlineWriteSavesFirstThenConfirms() = runBlocking<Unit> {
        val core = s.core()
        s.signIn(core)
        var online = true
        val steps = mutableListOf<String>()
        val rule = OfflineWriteRule { online }
        val save: suspend () -> Unit = { steps += "guardar" }
        val sent = rule.submit(save, { steps += "enviar"; core.business("/v1/gastos", "POST", json("monto" to 1)) })
        // The local save runs before the send, so the draft is kept even when the send fails.
        assertEquals(listOf("guardar", "enviar"), steps)
        assertTrue(sent is OfflineWrite.Confirmed)
        online = false
        // Offline, the send block is not run at all, because running it would throw. The answer is
        // the Pending singleton.
        assertSame(OfflineWrite.Pending, rule.submit(save, { error("sin red no se envía") }))
        online = true
        // A 404 answer from the server is not turned into Pending. The CoreFailure reaches the
        // caller with its status.
        assertEquals(404, assertThrows(CoreFailure::class.java) {
            runBlocking { rule.submit(save, { core.verifyCheckout("cs_desconocido") }) }
        }.status)
        s.biz.close()
        // With the business server closed the request cannot connect, and this is reported as
        // Pending rather than thrown.
        assertSame(OfflineWrite.Pending, rule.submit(save, { core.business("/v1/gastos", "POST", json()) }))
        // All four submits saved first, including the one that threw, so the count of saves is 4.
        assertEquals(4, steps.count { it == "guardar" })
    }

    @Test fun connectivityFollowsValidatedNetworks() = runBlocking<Unit> {
        val manager = s.context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        val connectivity = ValidatedConnectivity(s.context)
        // Capabilities without VALIDATED count as offline even though a network is active.
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        assertFalse(connectivity.isOnline())
        shadowOf(manager).setNetworkCapabilities(network, validated)
        assertTrue(connectivity.state.first())
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        val seen = mutableListOf<Boolean>()
        // Unconfined starts collecting at once, so the first value, false from the current
        // capabilities, is recorded before the callbacks below.
        val job = launch(Dispatchers.Unconfined) { connectivity.state.toList(seen) }
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onCapabilitiesChanged(network, validated)
        callback.onLost(network)
        job.cancelAndJoin()
        assertEquals(listOf(false, true, false), seen)
        // Cancelling the collector unregisters its network callback.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test fun guestClientChecksTheAnswerAndRegistrationOnlyLogsFailures() = runBlocking<Unit> {
        val device = GuestDevice("Android", "Pixel", "8", "15", "1.0")
        val refused = { client: GuestClient ->
            assertThrows(CoreFailure::class.java) { runBlocking { client.create(UUID.randomUUID(), device) } }.status
        }
        assertEquals("gastos", GuestClient.auth(s.auth.url, "gastos", "android-app").create(UUID.randomUUID(), device).application)
        // 502 rather than a server 400: the server answers for application "gastos", and the
        // client rejects the mismatch itself.
        assertEquals(502, refused(GuestClient(s.auth.url, "otra", "android-app")))
        // An unknown client id is refused by the server with 400 INVALID_CLIENT.
        assertEquals(400, refused(GuestClient.auth(s.auth.url, "gastos", "otro-cliente")))
        val registration = GuestRegistration(s.context, "gastos", "android-app", s.auth.url)
        val token = registration.require().token
        // The token from the first require is cached and given again, so no second registration
        // happens.
        assertEquals(listOf(token, token), listOf(registration.cachedToken(), registration.require().token))
        s.auth.close()
        // With the auth server closed, registration fails. registerSafely logs the failure under
        // the tag CaldeliaGuests instead of throwing it.
        GuestRegistration(s.context, "otra", "android-app", s.auth.url).registerSafely()
        assertTrue(ShadowLog.getLogsForTag("CaldeliaGuests").single().msg.contains("codigo=NETWORK_OR_STORAGE"))
    }
}
