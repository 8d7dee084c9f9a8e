/*
 * Drives the Google Play purchase panel and the PlayPurchases processor under Robolectric, using
 * an AccountStand whose pay service serves the catalog, premium grants and accepted purchase
 * tokens. UI tests show the screen, sign in and wait for the Spanish status texts. Processor tests
 * build PlayPurchases directly from the stand controller's account key, request function and
 * entitlement refresh, then read its state flow. Since an enabled catalog here ends in the
 * unavailable message, verification is exercised by handing Purchase objects to process. Catalog
 * parsing, billing period labels and billing response messages are checked as plain functions.
 */
package com.caldelia.playbilling

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.caldelia.account.AccountStand
import com.caldelia.account.tap
import com.caldelia.account.until
import com.caldelia.account.waitFor
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Google Play panel and purchase processing against the Payments stand-in; this host has no Play Store. */
@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Shown when the catalog comes back disabled; the restore test expects it both before and
     * after restoring.
     */
    private val disabled = "Las suscripciones de Google Play todavía no están disponibles para esta aplicación."
    private val unavailable = "No se pudo conectar con Google Play. Revisa la conexión y restaura tus compras."

    /**
     * Enables Play for this package with two purchasable products: premium on base plan anual with
     * the default purchase type, and pack marked INAPP. Processing can then tell a subscription
     * from a one-time purchase.
     */
    private fun AccountStand.enablePlay() = pay.enablePlay(
        context.packageName, PlayProduct("premium", "anual", "", true), PlayProduct("pack", "unico", "", true, "INAPP"),
    )

    @Test fun restoreWithDisabledCatalogSaysSoAndRefreshesEntitlements(): Unit = AccountStand().use { s ->
        s.show(rule)
        val subject = s.signIn(rule)
        rule.waitFor(disabled)
        // Waits for an enabled restore button, which means the first load has settled, before
        // granting premium. The grant is then seen only through the restore's entitlement refresh.
        rule.until { rule.onAllNodes(hasText("Restaurar compras") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        s.pay.grantPremium(subject, Instant.now().plusSeconds(3600))
        rule.tap("Restaurar compras")
        rule.waitFor("Premium confirmado en Payments")
        // Restoring refreshes entitlements, but the catalog is still disabled, so the panel falls
        // back to the disabled message.
        rule.waitFor(disabled)
    }

    @Test fun enabledCatalogReportsThatPlayIsUnavailable(): Unit = AccountStand().use { s ->
        s.enablePlay()
        s.show(rule)
        s.signIn(rule)
        // With Play enabled, the billing connection cannot succeed on this host, yet restore stays
        // clickable.
        rule.waitFor(unavailable)
        rule.onNode(hasText("Restaurar compras") and hasClickAction()).assertIsEnabled()
    }

    @Test fun processVerifiesPurchasesByKind(): Unit = AccountStand().use { s ->
        s.enablePlay()
        s.signIn(rule)
        // Built outside the UI so that process can be called directly; the last lambda refreshes
        // entitlements, and its effect shows as controller premium after verification.
        val purchases = PlayPurchases(s.context, CoroutineScope(Dispatchers.Main.immediate), s.controller::playAccountKey,
            s.controller::playRequest) { s.controller.refreshEntitlements() }
        purchases.accountChanged()
        rule.until { purchases.state.value.message == unavailable }
        val bound = runBlocking { PlayCatalog.parse(s.controller.playRequest("play/context", null), s.context.packageName) }.accountId
        fun process(product: String, token: String, state: Int = 0, account: String = bound): String {
            val json = JSONObject().put("productId", product).put("purchaseToken", token).put("purchaseState", state)
                .put("obfuscatedAccountId", account)
            // Each call wraps the JSON in a Purchase with a fixed signature string, passes the
            // current account key and returns the resulting panel message.
            runBlocking { purchases.process(listOf(Purchase(json.toString(), "firma")), s.controller.playAccountKey()!!) }
            return purchases.state.value.message
        }
        // Only tokens registered here verify. Both are registered up front, so the outcomes below
        // depend only on purchase state, account and product kind.
        s.pay.acceptPlayPurchase("pack-1")
        s.pay.acceptPlayPurchase("premium-1")
        // A raw purchaseState of 4 is reported as pending, so nothing is verified yet.
        assertEquals("El pago está pendiente en Google Play. Premium se activará cuando se confirme.", process("premium", "premium-1", 4))
        assertEquals("La compra encontrada pertenece a otra cuenta. Inicia sesión con la cuenta original.",
            process("premium", "premium-1", account = "0".repeat(64)))
        val verified = "Compra comprobada. Se actualizaron tus beneficios."
        // The INAPP pack verifies but grants no premium and leaves purchasing open; the
        // subscription that follows sets premium and closes further purchases.
        assertEquals(verified, process("pack", "pack-1"))
        assertFalse(s.controller.state.value.premium)
        assertTrue(purchases.state.value.purchaseAllowed)
        assertEquals(verified, process("premium", "premium-1"))
        assertTrue(s.controller.state.value.premium)
        assertFalse(purchases.state.value.purchaseAllowed)
    }

    @Test fun accountChangeDropsOldResultsAndCloseStopsWrites(): Unit = AccountStand().use { s ->
        s.signIn(rule)
        // Mutable so that the key supplier returns whichever account is current when PlayPurchases
        // asks.
        var account: String? = "A"
        var gate = CompletableDeferred<Unit>()
        val refreshed = mutableListOf<String?>()
        var served = 0
        // Every request suspends on the current gate, so the test can hold loads open and release
        // them when it chooses.
        val purchases = PlayPurchases(s.context, CoroutineScope(Dispatchers.Main.immediate), { account }, { path, body ->
            gate.await()
            s.controller.playRequest(path, body).also { served++ }
        }) { refreshed += account }
        purchases.accountChanged()
        assertTrue(purchases.state.value.loading)
        account = "B"
        purchases.accountChanged()
        // Changing the account resets state to the default PlayUi at once instead of keeping A's
        // loading state.
        assertEquals(PlayUi(), purchases.state.value)
        gate.complete(Unit)
        rule.until { purchases.state.value.message == disabled && !purchases.state.value.loading }
        // Only B's refresh ran; the result of A's held load was dropped.
        assertEquals(listOf("B"), refreshed)
        // A fresh gate holds the restore's request; the lambda reads the variable on each call, so
        // it picks up this new gate.
        gate = CompletableDeferred()
        purchases.restore()
        purchases.close()
        val closed = purchases.state.value
        gate.complete(Unit)
        // Waits until the held request has been answered after close, then checks that neither the
        // state nor the refresh list moved.
        rule.until { served == 3 }
        assertEquals(closed, purchases.state.value)
        assertEquals(listOf("B"), refreshed)
    }

    @Test fun manageOpensPlaySubscriptions(): Unit = AccountStand().use { s ->
        s.enablePlay()
        val activity = s.show(rule)
        val page = "https://play.google.com/store/account/subscriptions?package=${s.context.packageName}"
        rule.tap("Administrar en Google Play")
        // Signed out, the link names only the package.
        assertEquals(page, shadowOf(activity).nextStartedActivity.dataString)
        s.signIn(rule)
        rule.waitFor(unavailable)
        rule.tap("Administrar en Google Play")
        // After sign-in, the loaded catalog adds the subscription product as the sku.
        assertEquals("$page&sku=premium", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun catalogParsing() {
        val pkg = "com.app"
        val id = "a".repeat(64)
        fun product(vararg extra: Pair<String, Any>) =
            JSONObject(mapOf("packageName" to pkg, "productId" to "premium", "basePlanId" to "anual") + extra)
        fun catalog(products: List<JSONObject> = listOf(product()), extra: Map<String, Any> = emptyMap()) = JSONObject(
            mapOf("enabled" to true, "packageName" to pkg, "obfuscatedAccountId" to id, "products" to JSONArray(products)) + extra,
        ).toString()
        // Without enabled, the result is a disabled catalog for this package with no products,
        // even though the JSON names another package.
        assertEquals(PlayCatalog(false, pkg, "", emptyList()), PlayCatalog.parse("""{"packageName":"otra"}""", pkg))
        // A product that omits purchasable is parsed as not purchasable.
        assertEquals(PlayCatalog(true, pkg, id, listOf(PlayProduct("premium", "anual", "", false))), PlayCatalog.parse(catalog(), pkg))
        PlayCatalog.parse(catalog(listOf(product("offerId" to "o", "purchasable" to true, "purchaseType" to "INAPP")),
            mapOf("purchaseAllowed" to true)), pkg).let {
            assertEquals(PlayProduct("premium", "anual", "o", true, "INAPP"), it.products.single())
            // purchaseAllowed on its own also allows subscription purchases; the next assertion
            // shows that an explicit subscriptionPurchaseAllowed of false overrides it.
            assertTrue(it.purchaseAllowed && it.subscriptionPurchaseAllowed)
        }
        assertFalse(PlayCatalog.parse(catalog(extra = mapOf("purchaseAllowed" to true, "subscriptionPurchaseAllowed" to false)), pkg)
            .subscriptionPurchaseAllowed)
        // Fifty products are accepted; the list below shows fifty-one are refused.
        assertEquals(50, PlayCatalog.parse(catalog(List(50) { product() }), pkg).products.size)
        // Each catalog is rejected: another top-level package, an uppercase or 63-character
        // account id, no products, fifty-one products, or a product for another package.
        listOf(
            catalog(extra = mapOf("packageName" to "otra")), catalog(extra = mapOf("obfuscatedAccountId" to "A".repeat(64))),
            catalog(extra = mapOf("obfuscatedAccountId" to "a".repeat(63))), catalog(emptyList()),
            catalog(List(51) { product() }), catalog(listOf(product("packageName" to "otra"))),
        ).forEach { raw -> assertTrue(raw, runCatching { PlayCatalog.parse(raw, pkg) }.isFailure) }
    }

    @Test fun periodLabelsAndBillingMessages() {
        // Only single-unit periods with a positive count and no leading zero get a label, singular
        // or plural by count (1 mes, 3 meses). Zero, padded, compound and too-large periods fall
        // back to the plan-period text.
        mapOf(
            "P1D" to "1 día", "P2D" to "2 días", "P1W" to "1 semana", "P2W" to "2 semanas", "P1M" to "1 mes",
            "P3M" to "3 meses", "P1Y" to "1 año", "P2Y" to "2 años", "P0M" to null, "P01M" to null, "P1Y2M" to null,
            "P99999999999M" to null, "" to null,
        ).forEach { (period, label) -> assertEquals(period, label ?: "periodo del plan", billingPeriodLabel(period)) }
        val purchases = PlayPurchases(ApplicationProvider.getApplicationContext(),
            CoroutineScope(Dispatchers.Main), { null }, { _, _ -> error("sin red") }, {})
        // Maps each response code to its message; disconnected, network and service-unavailable
        // codes all share the unavailable text, which asks the user to restore.
        fun message(code: Int) = purchases.billingMessage(BillingResult.newBuilder().setResponseCode(code).build())
        assertEquals("Google Play no permite compras en este dispositivo o cuenta.", message(BillingResponseCode.BILLING_UNAVAILABLE))
        listOf(BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.NETWORK_ERROR, BillingResponseCode.SERVICE_UNAVAILABLE)
            .forEach { assertEquals(unavailable, message(it)) }
        assertEquals("Google Play no pudo completar la operación. Inténtalo nuevamente.", message(BillingResponseCode.ERROR))
    }
}
