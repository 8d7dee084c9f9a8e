/*
 * Stand-in for the Payments service behind AccountConfig.paymentsBaseUrl and CoreConfig.paymentsUrl
 * (plan catalog, entitlement, external checkout and portal, Google Play verification, and the ad
 * service's monetization and rewards), which can't be had here. In memory; bearer tokens are checked
 * by [auth]. Everyone is unpaid: Premium comes only from a test's own [grantPremium], or from a Play
 * purchase token a test accepted with [acceptPlayPurchase]; Play stays disabled until [enablePlay].
 */
package com.caldelia.stubs

import com.caldelia.playbilling.PlayProduct
import com.caldelia.sdk.core.json
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID

class PaymentsServer(private val auth: AuthServer) : StubServer() {
    private class Checkout(val subject: String, val key: String, val id: String, val expires: Instant) {
        val status get() = if (Instant.now().isBefore(expires)) "READY" else "EXPIRED"
    }
    private class PlayPurchase(val until: Instant) { var owner: String? = null }

    private val premium = mutableMapOf<String, Instant>()
    private val checkouts = mutableMapOf<String, Checkout>()
    private val purchases = mutableMapOf<String, PlayPurchase>()
    private var play: Pair<String, List<PlayProduct>>? = null

    /** Host the checkout and portal URLs point to instead of the listed ones, as a misconfigured provider would. */
    @Volatile var urlHost: String? = null

    /** Premium for [subject] until [until]; after it `me` answers unpaid again. */
    @Synchronized
    fun grantPremium(subject: String, until: Instant) {
        premium[subject] = until
    }

    /** Gives `play/context` an enabled catalog of [products] for the app [packageName]. */
    @Synchronized
    fun enablePlay(packageName: String, vararg products: PlayProduct) {
        play = packageName to products.toList()
    }

    /** Google confirms [purchaseToken]: its first verifier is entitled, a subscription one until [until]. */
    @Synchronized
    fun acceptPlayPurchase(purchaseToken: String, until: Instant = Instant.now().plus(Duration.ofDays(30))) {
        purchases[purchaseToken] = PlayPurchase(until)
    }

    override fun route(call: Call): JsonObject {
        val action = appPath(call, "/apps", auth.application)
        if ("${call.method} $action" == "GET billing/plans") return json(
            "premium" to mapOf("priceMinor" to 9900, "currency" to "MXN", "interval" to "year"),
            "paymentsEnabled" to true, "providers" to listOf(PROVIDER),
            "checkoutHosts" to mapOf(PROVIDER to listOf(CHECKOUT_HOST)),
            "managementHosts" to mapOf(PROVIDER to listOf(PORTAL_HOST)),
        )
        val subject = auth.subject(call.bearer)
        val until = premium[subject]?.takeIf { it.isAfter(Instant.now()) }
        return when ("${call.method} $action") {
            "GET billing/me" -> json(
                "plan" to if (until != null) "PREMIUM" else "FREE", "status" to if (until != null) "ACTIVE" else "NONE",
                "periodEnd" to until?.toString().orEmpty(),
                "operations" to checkouts.values.filter { it.subject == subject }
                    .map { mapOf("requestKey" to it.key, "status" to it.status) },
            )
            "POST billing/checkout" -> {
                val key = call.key?.takeIf { it.matches(Regex("[a-zA-Z0-9_-]{16,100}")) }
                    ?: fail(400, "IDEMPOTENCY_KEY", "Falta la clave de idempotencia")
                if ((call.query["provider"] ?: PROVIDER) != PROVIDER) fail(400, "PROVIDER", "Proveedor de pagos no disponible.")
                val checkout = checkouts[key] ?: run {
                    if (until != null) fail(409, "ALREADY_PREMIUM", "Ya tienes Premium activo.")
                    Checkout(subject, key, "cs_" + UUID.randomUUID(), Instant.now().plus(Duration.ofMinutes(30)))
                        .also { checkouts[key] = it }
                }
                if (checkout.subject != subject) fail(409, "IDEMPOTENCY_KEY", "La clave ya se usó en otra operación.")
                json("status" to checkout.status, "requestKey" to key, "providerSessionId" to checkout.id,
                    "checkoutUrl" to "https://${urlHost ?: CHECKOUT_HOST}/pay/${checkout.id}")
            }
            "POST billing/checkout/verify" -> {
                val checkout = checkouts.values.find { it.id == text(call.body, "sessionId") && it.subject == subject }
                    ?: fail(404, "CHECKOUT_NOT_FOUND", "Operación de pago no encontrada.")
                json("sessionId" to checkout.id, "status" to checkout.status)
            }
            "POST billing/portal" -> json("url" to "https://${urlHost ?: PORTAL_HOST}/portal/${UUID.randomUUID()}")
            "GET billing/play/context" -> play?.let { (packageName, products) ->
                json("enabled" to true, "packageName" to packageName, "obfuscatedAccountId" to MessageDigest
                    .getInstance("SHA-256").digest("${auth.application}:$subject".toByteArray())
                    .joinToString("") { "%02x".format(it) },
                    "products" to products.map {
                        mapOf("packageName" to packageName, "productId" to it.productId, "basePlanId" to it.basePlanId,
                            "offerId" to it.offerId, "purchasable" to it.purchasable, "purchaseType" to it.purchaseType)
                    },
                    "purchaseAllowed" to (until == null))
            } ?: json("enabled" to false)
            "POST billing/play/verify", "POST billing/play/one-time/verify" -> {
                val purchase = purchases[text(call.body, "purchaseToken")]?.takeIf { it.owner in setOf(null, subject) }
                val entitled = purchase != null && (action.contains("one-time") || purchase.until.isAfter(Instant.now()))
                if (entitled) purchase!!.owner = subject
                if (entitled && !action.contains("one-time")) premium[subject] = maxOf(purchase!!.until, until ?: purchase.until)
                json("entitled" to entitled)
            }
            "GET monetization" -> json("adsEnabled" to (until == null), "premium" to (until != null))
            else -> if (call.method == "POST" && action.matches(Regex("monetization/rewards/[a-z][a-z0-9_-]{0,39}")))
                json("placement" to action.substringAfterLast("/"), "rewardId" to UUID.randomUUID().toString(),
                    "expiresAt" to Instant.now().plus(Duration.ofMinutes(5)).toString())
            else notFound()
        }
    }

    private companion object {
        const val PROVIDER = "tarjeta"
        const val CHECKOUT_HOST = "checkout.pagos.test"
        const val PORTAL_HOST = "portal.pagos.test"
    }
}
