/*
 * Runs Google Play Billing for the signed-in account and publishes the screen state through
 * `state`. The public calls `accountChanged`, `restore` and `buy`, and the purchase listener, do
 * their work through `action`. It runs one block at a time under the `operations` mutex and tags
 * each block with the account that started it. Most steps go the same way: `load` fetches the
 * catalog from the backend through `request`, connects the client and turns product details into
 * `PlayOption`s. `process` sends purchase tokens to the backend to verify them, then calls
 * `refresh`. `check` runs after each suspension, so a result that arrives after an account switch
 * or `close` is thrown away instead of shown.
 */
package com.caldelia.playbilling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * `account` gives the current account id, or null when no one is signed in. `request` takes a
 * backend path and an optional JSON body and returns the response text, which is parsed as JSON.
 * `refresh` is awaited after purchases are processed, and when Play is disabled during a restore.
 */
class PlayPurchases(
    private val context: Context,
    private val scope: CoroutineScope,
    private val account: () -> String?,
    private val request: suspend (String, String?) -> String,
    private val refresh: suspend () -> Unit,
) {
    /**
     * Every change goes through `update` with `copy`, so a step changes only the fields it names
     * and keeps the rest.
     */
    private val mutable = MutableStateFlow(PlayUi())
    val state: StateFlow<PlayUi> = mutable.asStateFlow()
    /**
     * Only `accountChanged` sets this. While it is null, `check` fails for every owner, so actions
     * do nothing until `accountChanged` has run once.
     */
    private var boundAccount: String? = null
    /**
     * `load` caches the last catalog here and `accountChanged` clears it. `process` reuses it to
     * avoid a second backend call, and `manage` reads its first product.
     */
    private var catalog: PlayCatalog? = null
    // Account that launched the billing flow still waiting for the purchase listener.
    private var flowAccount: String? = null
    /**
     * Set by `close`. After that `action` starts nothing and `check` stops any block that is still
     * running.
     */
    private var closed = false
    private val operations = Mutex()
    /**
     * Keeps connection attempts in a row so that only one `startConnection` waits at a time.
     */
    private val connection = Mutex()

    internal val client = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            val operationAccount = flowAccount
            flowAccount = null
            when (result.responseCode) {
                // The success path starts a new action for whichever account is current now. That
                // action's `check` throws if this differs from `boundAccount`, and the error is
                // then dropped.
                BillingResponseCode.OK -> action { owner -> process(purchases.orEmpty(), owner) }
                // A product the user already owns is handled by querying and verifying every
                // purchase again.
                BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
                BillingResponseCode.USER_CANCELED -> {
                    // A flow with no recorded account, or one launched by the current account,
                    // shows the cancel notice. A cancel from an earlier account is ignored.
                    if (operationAccount == null || operationAccount == account()) mutable.update {
                        it.copy(
                            loading = false,
                            message = "Compra cancelada. No se activó una nueva suscripción.",
                        )
                    }
                }
                else -> mutable.update {
                    it.copy(loading = false, message = billingMessage(result))
                }
            }
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Every per-account field is reset before `boundAccount` is bound again, so no catalog, flow
     * or message carries over. A signed-out state (null account) stays empty and no restore runs.
     */
    fun accountChanged() {
        catalog = null
        flowAccount = null
        boundAccount = account()
        mutable.value = PlayUi()
        if (boundAccount != null) restore()
    }

    /**
     * Throws `IllegalStateException` through `error`. Inside `action` the message would be shown,
     * except that the same mismatch makes the catch handler drop it.
     */
    private fun check(owner: String) {
        if (closed || owner != account() || owner != boundAccount) {
            error("La cuenta cambió. Abre las compras con la cuenta actual.")
        }
    }

    private fun action(block: suspend (String) -> Unit) {
        // With no signed-in account the request is dropped silently.
        val owner = account() ?: return
        if (closed) return
        scope.launch {
            operations.withLock {
                try {
                    check(owner)
                    // The message is cleared at the start, so only this block's outcome is shown.
                    mutable.update { it.copy(loading = true, message = "") }
                    block(owner)
                } catch (ex: CancellationException) {
                    // Coroutine cancellation has to propagate and must not be turned into a user
                    // message.
                    throw ex
                } catch (ex: Exception) {
                    // An error from an account that is no longer current, or after `close`, is
                    // thrown away.
                    if (owner != account() || owner != boundAccount || closed) return@withLock
                    mutable.update {
                        it.copy(
                            message = ex.message
                                ?: "No se pudo completar la compra. Puedes restaurarla nuevamente.",
                        )
                    }
                } finally {
                    // Keep loading while a launched billing flow is still open for this account.
                    if (owner == account() && owner == boundAccount && !closed && flowAccount != owner) {
                        mutable.update { it.copy(loading = false) }
                    }
                }
            }
        }
    }

    private suspend fun connect() = connection.withLock {
        // Returns at once when the client is already connected. The mutex makes concurrent callers
        // wait for the first attempt to finish.
        if (client.isReady) return@withLock
        withTimeout(20_000) {
            suspendCancellableCoroutine<Unit> { callback ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The timeout may already have cancelled the wait, and a second setup
                        // callback may arrive. In both cases the continuation must not be resumed
                        // again.
                        if (!callback.isActive) return
                        if (result.responseCode == BillingResponseCode.OK) callback.resume(Unit)
                        else callback.resumeWithException(IllegalStateException(billingMessage(result)))
                    }

                    // Disconnects are not handled here. The builder enables automatic
                    // reconnection, and the next `connect` checks `isReady` again.
                    override fun onBillingServiceDisconnected() = Unit
                })
            }
        }
    }

    private suspend fun load(owner: String, includeOffers: Boolean = true): PlayCatalog {
        // The backend catalog is fetched before any Play call. When Play is disabled, no billing
        // connection is opened.
        val loaded = PlayCatalog.parse(request("play/context", null), context.packageName)
        check(owner)
        catalog = loaded
        if (!loaded.enabled) {
            mutable.update {
                it.copy(
                    configured = false,
                    options = emptyList(),
                    message = "Las suscripciones de Google Play todavía no están disponibles para esta aplicación.",
                )
            }
            return loaded
        }
        connect()
        check(owner)
        // `restore` and `process` only need the catalog and the purchase permission, so they skip
        // the product details query and clear the options.
        if (!includeOffers) {
            mutable.update {
                it.copy(
                    configured = true,
                    purchaseAllowed = loaded.purchaseAllowed,
                    options = emptyList(),
                )
            }
            return loaded
        }
        val details = withTimeout(20_000) {
            suspendCancellableCoroutine<List<ProductDetails>> { callback ->
                val keys = loaded.products.map { it.productId }.distinct()
                val products = keys.map { key ->
                    val product = loaded.products.first { it.productId == key }
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(key)
                        .setProductType(
                            if (product.purchaseType == "SUBSCRIPTION") BillingClient.ProductType.SUBS
                            else BillingClient.ProductType.INAPP,
                        )
                        .build()
                }
                client.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                ) { result, response ->
                    if (!callback.isActive) return@queryProductDetailsAsync
                    if (result.responseCode == BillingResponseCode.OK) {
                        callback.resume(response.productDetailsList)
                    } else {
                        callback.resumeWithException(
                            IllegalStateException(billingMessage(result)),
                        )
                    }
                }
            }
        }
        check(owner)
        // A subscription offer is kept only if a purchasable catalog entry has the same product
        // and base plan. A blank `offerId` accepts every offer of that base plan. Each pricing
        // phase becomes one label part, and the parts are joined with "; después ". A free trial
        // followed by a monthly price therefore gives two parts.
        val options = details.flatMap { product ->
            product.subscriptionOfferDetails.orEmpty()
                .filter { offer ->
                    loaded.products.any {
                        it.purchasable && it.productId == product.productId &&
                            it.basePlanId == offer.basePlanId &&
                            (it.offerId.isBlank() || it.offerId == offer.offerId)
                    }
                }
                .map { offer ->
                    val label = product.name + ": " + offer.pricingPhases.pricingPhaseList.joinToString("; después ") { phase ->
                        phase.formattedPrice + " / " + billingPeriodLabel(phase.billingPeriod) + when {
                            phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING ->
                                " · renovación automática"
                            // A phase with a finite number of cycles shows the count, so 3 becomes
                            // " (3 periodo(s))". A phase with no count and no infinite recurrence
                            // is labeled as not renewing.
                            phase.billingCycleCount > 0 -> " (${phase.billingCycleCount} periodo(s))"
                            else -> " · sin renovación automática"
                        }
                    }
                    PlayOption(product, offer, label)
                }
        } + details.flatMap { product ->
            product.oneTimePurchaseOfferDetailsList.orEmpty()
                .filter { offer ->
                    loaded.products.any {
                        // For one-time products the catalog `basePlanId` holds the purchase option
                        // id, and the option keeps its own token and option id so that `buy` can
                        // match it later.
                        it.purchasable && it.purchaseType != "SUBSCRIPTION" &&
                            it.productId == product.productId &&
                            it.basePlanId == offer.purchaseOptionId
                    }
                }
                .map { offer ->
                    PlayOption(
                        product,
                        null,
                        product.name + ": " + offer.formattedPrice + " · pago único",
                        offer.offerToken,
                        offer.purchaseOptionId,
                    )
                }
        }
        // The message is cleared when options exist. Otherwise it says that nothing can be bought
        // on this account or device.
        mutable.update {
            it.copy(
                configured = true,
                purchaseAllowed = loaded.purchaseAllowed,
                options = options,
                subscriptionPurchaseAllowed = loaded.subscriptionPurchaseAllowed,
                message = if (options.isEmpty()) {
                    "Google Play no ofrece compras disponibles para esta cuenta o dispositivo."
                } else {
                    ""
                },
            )
        }
        return loaded
    }

    fun restore() {
        action { owner ->
            flowAccount = null
            // This first load only confirms that Play is enabled and connected. Offers are loaded
            // after the purchases are processed.
            val loaded = load(owner, includeOffers = false)
            if (!loaded.enabled) {
                refresh()
                return@action
            }
            val purchases = buildList {
                // Subscriptions and one-time products are queried one after the other, each with
                // its own 20-second timeout, and `check` runs after each query.
                listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { type ->
                    addAll(withTimeout(20_000) {
                        suspendCancellableCoroutine<List<Purchase>> { callback ->
                            client.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(type).build(),
                            ) { result, response ->
                                if (!callback.isActive) return@queryPurchasesAsync
                                if (result.responseCode == BillingResponseCode.OK) {
                                    callback.resume(response)
                                } else {
                                    callback.resumeWithException(
                                        IllegalStateException(billingMessage(result)),
                                    )
                                }
                            }
                        }
                    })
                    check(owner)
                }
            }
            check(owner)
            process(purchases, owner)
            // `process` always leaves a message that is not blank. The next `load` overwrites the
            // message, so it is saved here and put back afterwards.
            val restoreMessage = mutable.value.message
            try {
                load(owner)
                if (restoreMessage.isNotBlank()) {
                    mutable.update { it.copy(message = restoreMessage) }
                }
            } catch (ex: CancellationException) {
                throw ex
            } catch (_: Exception) {
                check(owner)
                mutable.update {
                    it.copy(
                        message = restoreMessage +
                            " No se pudieron cargar nuevas ofertas de Google Play.",
                    )
                }
            }
        }
    }

    internal suspend fun process(purchases: List<Purchase>, owner: String) {
        // A catalog cached by an earlier load is reused. Only when it is missing is it fetched
        // without offers.
        val loaded = catalog ?: load(owner, includeOffers = false)
        check(owner)
        var verified = 0
        var pending = false
        var foreignAccount = false
        purchases.forEach { purchase ->
            if (purchase.products.none { product -> loaded.products.any { it.productId == product } }) return@forEach
            val purchaseAccount = purchase.accountIdentifiers?.obfuscatedAccountId
            // A purchase is foreign only when it carries an account id that differs from the
            // catalog one. A purchase with no id is treated as belonging to this account.
            if (purchaseAccount != null && purchaseAccount != loaded.accountId) {
                foreignAccount = true
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                pending = true
            } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                check(owner)
                val oneTime = purchase.products.any { product ->
                    loaded.products.any {
                        it.productId == product && it.purchaseType != "SUBSCRIPTION"
                    }
                }
                // A purchase goes to the one-time endpoint when any of its products is a catalog
                // entry that is not a subscription. Otherwise it goes to the subscription
                // endpoint.
                val endpoint = if (oneTime) {
                    "play/one-time/verify"
                } else {
                    "play/verify"
                }
                val token = JSONObject().put("purchaseToken", purchase.purchaseToken).toString()
                val response = request(endpoint, token)
                val result = JSONObject(response)
                check(owner)
                // When the backend reports a subscription as entitled, new purchases are blocked
                // in the state. The block stays until the next `load` sets `purchaseAllowed`
                // again.
                if (!oneTime && result.optBoolean("entitled")) {
                    mutable.update { it.copy(purchaseAllowed = false) }
                }
                verified += 1
            }
        }
        refresh()
        check(owner)
        mutable.update {
            it.copy(
                message = when {
                    pending -> "El pago está pendiente en Google Play. Premium se activará cuando se confirme."
                    verified > 0 -> "Compra comprobada. Se actualizaron tus beneficios."
                    foreignAccount -> "La compra encontrada pertenece a otra cuenta. Inicia sesión con la cuenta original."
                    else -> "Se actualizó tu suscripción. No hay compras nuevas que restaurar en esta cuenta de Google Play."
                },
            )
        }
    }

    fun buy(activity: Activity, selected: PlayOption) {
        action { owner ->
            val latest = load(owner)
            if (
                !latest.enabled || !latest.purchaseAllowed ||
                (selected.offer != null && !latest.subscriptionPurchaseAllowed)
            ) {
                error("Ya existe una suscripción activa o el plan no está disponible. Actualiza el estado.")
            }
            // The selection is matched against the options that were just loaded, by product, base
            // plan, offer and one-time id. The launch then uses fresh details and tokens instead
            // of those the screen held.
            val current = mutable.value.options.firstOrNull {
                it.details.productId == selected.details.productId &&
                    it.offer?.basePlanId == selected.offer?.basePlanId &&
                    it.offer?.offerId == selected.offer?.offerId &&
                    it.oneTimeOptionId == selected.oneTimeOptionId
            } ?: error("El plan cambió. Actualiza las opciones de Google Play.")
            check(owner)
            // The subscription offer token is used first, then the one-time token. A blank or
            // missing token is not set.
            val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(current.details)
                .also { product ->
                    (current.offer?.offerToken ?: current.oneTimeToken)
                        .takeIf { !it.isNullOrBlank() }
                        ?.let(product::setOfferToken)
                }
                .build()
            val result = client.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(latest.accountId)
                    .setProductDetailsParamsList(listOf(params))
                    .build(),
            )
            if (result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                // `restore` queues a new action, which waits for the `operations` lock that this
                // block still holds.
                restore()
            } else {
                if (result.responseCode != BillingResponseCode.OK) error(billingMessage(result))
                // Only a launch that succeeded records the account. The `finally` in `action` then
                // leaves `loading` on until the listener clears `flowAccount`.
                flowAccount = owner
            }
        }
    }

    fun manage(context: Context) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
            .appendQueryParameter("package", context.packageName)
            .also { link ->
                catalog?.products?.firstOrNull()?.let {
                    link.appendQueryParameter("sku", it.productId)
                }
            }
            .build()
        try {
            // Failing to open the link updates the message instead of letting the exception out.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            mutable.update { it.copy(message = "No se pudo abrir Google Play para administrar la suscripción.") }
        }
    }

    fun close() {
        // The flag is set before the connection ends, so blocks that are still running fail their
        // next `check`.
        closed = true
        client.endConnection()
    }

    /**
     * Maps billing response codes to messages for the user. Every code not listed gets the generic
     * retry message.
     */
    internal fun billingMessage(result: BillingResult) = when (result.responseCode) {
        BillingResponseCode.BILLING_UNAVAILABLE -> "Google Play no permite compras en este dispositivo o cuenta."
        BillingResponseCode.SERVICE_DISCONNECTED,
        BillingResponseCode.NETWORK_ERROR,
        BillingResponseCode.SERVICE_UNAVAILABLE,
        -> "No se pudo conectar con Google Play. Revisa la conexión y restaura tus compras."
        else -> "Google Play no pudo completar la operación. Inténtalo nuevamente."
    }
}
