/*
 * Checks the rules beneath the account flow: input validation, the pending-checkout policy,
 * session generations, price display and the policy helpers. These tests call the objects directly
 * with no UI, so a failure points at the rule rather than the screen. One test has a repository
 * log in against the auth stub to check the token audience.
 */
package com.caldelia.account

import com.caldelia.stubs.AndroidKeyStoreStub
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test fun validation(): Unit = with(AccountValidation) {
        assertTrue(email("a@b.co"))
        // Each of these is rejected: a space in the address, no @, no dot in the domain, and an
        // address 255 characters long.
        listOf("a b@c.co", "ab.co", "a@b", "a".repeat(250) + "@b.co").forEach { assertFalse(it, email(it)) }
        // A new password must be 12 to 72 characters long; with existing = true, any non-empty one
        // passes, as the one-character case shows.
        assertTrue(password("x".repeat(12)) && password("x".repeat(72)) && password("x", existing = true))
        assertFalse(password("x".repeat(11)) || password("x".repeat(73)) || password("", existing = true))
        assertTrue(code("0123") && name(" Ana "))
        assertFalse(code("123") || code("12a4") || name("  ") || name("x".repeat(61)))
        val now = Instant.parse("2030-01-01T00:00:00Z")
        // Premium holds only with plan PREMIUM, status ACTIVE and an end that parses as an instant
        // later than now; each list below breaks exactly one of these.
        assertTrue(premium("PREMIUM", "ACTIVE", "2030-01-02T00:00:00Z", now))
        listOf(
            listOf("PREMIUM", "ACTIVE", "2029-12-31T00:00:00Z"), listOf("PREMIUM", "ACTIVE", "mañana"),
            listOf("FREE", "ACTIVE", "2030-01-02T00:00:00Z"), listOf("PREMIUM", "NONE", "2030-01-02T00:00:00Z"),
        ).forEach { (plan, status, end) -> assertFalse(premium(plan, status, end, now)) }
        val hosts = setOf("Pagos.Example")
        // Hosts compare without regard to case, and the default port 443 may be written out; plain
        // http, another port, user info or another host all fail.
        assertTrue(paymentUrl("https://pagos.example/x", hosts) && paymentUrl("https://PAGOS.example:443/x", hosts))
        listOf("http://pagos.example/x", "https://pagos.example:8443/x", "https://u@pagos.example/x",
            "https://otro.example/x", "no es url").forEach { assertFalse(it, paymentUrl(it, hosts)) }
        assertTrue(numericSubject("42"))
        // A subject must be a positive decimal with no leading zero that fits in range; the
        // 20-digit value fails.
        listOf("042", "0", "-1", "4a", "99999999999999999999").forEach { assertFalse(it, numericSubject(it)) }
    }

    @Test fun pendingCheckoutPolicy(): Unit = with(PendingCheckoutPolicy) {
        assertTrue(verifiedTerminal("EXPIRED") && verifiedTerminal("REJECTED"))
        assertFalse(verifiedTerminal("READY"))
        assertTrue(matchesSnapshot("k" to "s", "k" to "s"))
        assertFalse(matchesSnapshot("k" to "s", "k" to null))
        // An empty key never confirms, even though its operation is REJECTED, and a READY
        // operation does not count as terminal.
        val operations = listOf("k" to "EXPIRED", "" to "REJECTED", "r" to "READY")
        assertTrue(confirmedTerminal("k", operations))
        listOf("r", "", null).forEach { assertFalse(confirmedTerminal(it, operations)) }
    }

    @Test fun supersededSessionResultIsDropped() {
        val boundary = SessionBoundary()
        val first = boundary.current()
        assertEquals("hecho", boundary.withCurrent(first) { "hecho" })
        boundary.advance()
        var written = false
        // After advance, work tied to the old generation throws SupersededSession before its block
        // runs, so nothing is written.
        assertThrows(SupersededSession::class.java) { boundary.withCurrent(first) { written = true } }
        assertFalse(written)
        // Generations count up, so the one after first is now current and requireCurrent passes.
        boundary.requireCurrent(first + 1)
    }

    @Test fun premiumPrice() {
        // Amounts are in cents, so 9900 shows as 99.00; a zero amount or an unknown interval gives
        // the pending text, and an unknown currency gives a different text.
        assertEquals("$99.00 / año", PremiumPlan(9900, "MXN", "year").displayPrice())
        assertEquals("$49.50 / mes", PremiumPlan(4950, "MXN", "month").displayPrice())
        assertEquals("Precio pendiente en Payments", PremiumPlan(0, "MXN", "year").displayPrice())
        assertEquals("Precio pendiente en Payments", PremiumPlan(100, "MXN", "week").displayPrice())
        assertEquals("Precio no disponible", PremiumPlan(100, "ZZZZ", "year").displayPrice())
    }

    @Test fun sessionTokensMustBelongToThisClientAndApp(): Unit = AccountStand().use { s ->
        s.auth.account(EMAIL, PASSWORD)
        AndroidKeyStoreStub.install()
        val repository = AccountRepository(s.context, s.config)
        val login = { runBlocking { repository.auth("login", json("email" to EMAIL, "password" to PASSWORD)) } }
        listOf("otro" to s.code, "cliente" to "otra-app").forEach {
            s.auth.tokenAudience = it
            // Each wrong audience, another client or another app code, must make login fail with
            // 401 and store no session.
            assertEquals(401, (runCatching(login).exceptionOrNull() as AccountFailure).status)
            assertFalse(repository.hasSession)
        }
        s.auth.tokenAudience = "cliente" to s.code
        login()
        assertTrue(repository.hasSession)
    }

    @Test fun policies() {
        val state = AccountState(premium = true, validThrough = "2030-01-01T00:00:00Z", error = "antes")
        assertEquals(state.copy(premium = false, validThrough = ""), AccountPolicies.denyPremium(state))
        assertEquals("después", AccountPolicies.denyPremium(state, "después").error)
        assertEquals(setOf("a", "b"), AccountPolicies.paymentHosts(setOf("a"), setOf("b", "a")))
    }
}
