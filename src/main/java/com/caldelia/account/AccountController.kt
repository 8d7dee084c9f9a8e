/*
 * Runs one app's connected account: email and Google sign-in against an auth backend, premium
 * entitlement reads and checkout or portal launches against a billing service, all published
 * through a single StateFlow of AccountState. get() hands out one controller per package and
 * appCode, and that controller owns a main-thread coroutine scope. User actions go through
 * runAction, which marks the state busy, runs one suspend block and turns any failure into an
 * error message. Most writes that follow a network call first capture
 * repository.boundary.current() and then write only through withCurrent with that generation,
 * while logout and continueAsGuest detach the session. A reply from an older session therefore
 * ends in SupersededSession rather than overwriting newer state. Call initialize() first, because
 * it loads the plans and the Google configuration that the other actions read.
 */
package com.caldelia.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Complete connected-mode lifecycle: session entry, premium status and checkout. */
class AccountController private constructor(context: Context, val config: AccountConfig) {
    /**
     * Holds the application context rather than the caller's context, so that this long-lived
     * instance keeps no Activity alive.
     */
    private val application = context.applicationContext
    internal val repository = AccountRepository(application, config)
    /**
     * SupervisorJob keeps one failed child, such as a background revoke, from cancelling the whole
     * scope. Main.immediate runs launched work on the main thread, and it starts inline when
     * launched from that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutableState = MutableStateFlow(AccountState())
    /** Latest account, premium and payment state. */
    val state: StateFlow<AccountState> = mutableState.asStateFlow()
    /**
     * Serializes concurrent initialize() calls so that the initialized check and the work after it
     * run once at a time.
     */
    private val initialization = Mutex()
    /**
     * Entitlement refreshes run one at a time through this lock, whether they come from callers or
     * from the expiry timer.
     */
    private val entitlementReads = AccountReadMutex()
    private val catalogReads = AccountReadMutex()
    /**
     * Bumped by every runAction, logout and continueAsGuest. An action clears busy only when the
     * counter still holds its own value, so a newer operation keeps ownership of the flag.
     */
    private val operations = AtomicLong()

    /**
     * The most recent runAction coroutine, which logout and continueAsGuest cancel.
     */
    private var actionJob: Job? = null
    /**
     * Timer started after each premium read. It is cancelled whenever premium is recomputed,
     * denied or cleared, so at most one is pending.
     */
    private var entitlementExpiryJob: Job? = null
    /**
     * Becomes true only after a full pass under one unchanged generation, so a superseded or
     * misconfigured pass lets a later call retry.
     */
    private var initialized = false
    /**
     * Set by continueAsGuest so that initialize skips loading a profile. login, loginGoogle and
     * logout reset it.
     */
    private var guestSelected = false

    init {
        // Fire-and-forget: nothing waits for guest registration before other calls use the
        // repository.
        scope.launch {
            repository.registerGuest()
        }
    }

    /** Anonymous identity used by each application for local ownership. */
    fun getOrCreateGuestId(): String = repository.guestId()

    /** Current durable account/guest ownership namespace. */
    fun ownerKey(): String = repository.ownerKey()

    /** User-visible price, with a fallback label when no plan is known. */
    fun priceLabel(): String =
        state.value.plans?.premium?.displayPrice() ?: "Precio no disponible"

    /** Performs network I/O, so never call it during `Application.onCreate`. */
    suspend fun initialize() {
        // The early returns below leave the lock through withLock, so a later call can try again.
        initialization.withLock {
            if (initialized) return
            // A configuration error is shown and initialization stops without setting initialized.
            config.configurationError()?.let { error ->
                mutableState.update { it.copy(error = error) }
                return
            }
            // Captured once so that the plan, Google and entitlement writes below land only if no
            // logout or guest switch happens in between.
            val generation = repository.boundary.current()
            try {
                try {
                    // A plan failure becomes the visible error but does not stop initialization.
                    // Only SupersededSession ends it here.
                    refreshPlans(generation)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: SupersededSession) {
                    throw failure
                } catch (failure: Exception) {
                    repository.withCurrent(generation) {
                        mutableState.update {
                            it.copy(error = failure.message ?: "Payments no está disponible.")
                        }
                    }
                }
            } catch (superseded: SupersededSession) {
                return
            }
            try {
                // Google sign-in is offered only if the backend reports it enabled and, when a web
                // client id is configured locally, the backend's clientId matches it. With a blank
                // local id, the backend flag decides alone.
                val google = repository.publicAuth(
                    "/v1/auth/google/config?clientId=${query(config.clientId)}"
                )
                repository.withCurrent(generation) {
                    mutableState.update {
                        it.copy(
                            googleEnabled = flag(google, "enabled") &&
                                (config.googleWebClientId.isBlank() ||
                                    text(google, "clientId") == config.googleWebClientId)
                        )
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Google sign-in simply stays disabled.
            }
            try {
                try {
                    // A stored session is skipped after the user picked guest mode, so no profile
                    // is loaded for it.
                    if (repository.hasSession && !guestSelected) loadAccount()
                    refreshEntitlements()
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: SupersededSession) {
                    throw failure
                } catch (failure: Exception) {
                    // The generation is re-read, so premium is denied and the profile cleared only
                    // when this pass still owns the state or no session exists. A failure from an
                    // old session does not wipe a newer sign-in.
                    val current = repository.boundary.current()
                    repository.withCurrent(current) {
                        if (current == generation || !repository.hasSession) {
                            entitlementExpiryJob?.cancel()
                            mutableState.update {
                                AccountPolicies.denyPremium(
                                    it,
                                    failure.message ?: "Vuelve a iniciar sesión."
                                ).copy(profile = null)
                            }
                        }
                    }
                }
                // Marking done through withCurrent means a session change during the pass ends in
                // SupersededSession, so the next call runs everything again.
                repository.withCurrent(generation) {
                    initialized = true
                }
            } catch (superseded: SupersededSession) {
                // A newer session replaced this one; initialization runs again later.
            }
        }
    }

    /**
     * Checks the generation before the network call so a stale caller fails fast. The plans are
     * returned to the caller even when they are also stored.
     */
    private suspend fun refreshPlans(expectedGeneration: Long) = catalogReads.withLock {
        repository.boundary.requireCurrent(expectedGeneration)
        val plans = repository.plans()
        repository.withCurrent(expectedGeneration) {
            mutableState.update { it.copy(plans = plans) }
        }
        plans
    }

    private suspend fun loadAccount() {
        // Takes its own generation, so the profile is stored only if the session did not change
        // while profile() ran.
        val generation = repository.boundary.current()
        val profile = repository.profile()
        repository.withCurrent(generation) {
            mutableState.update { it.copy(profile = profile) }
        }
    }

    suspend fun refreshEntitlements(): Boolean {
        // Captured before waiting for the lock, so a refresh queued behind another one is dropped
        // if the session changes while it waits.
        val generation = repository.boundary.current()
        return entitlementReads.withLock {
            refreshEntitlements(generation)
        }
    }

    private suspend fun refreshEntitlements(expectedGeneration: Long): Boolean = try {
        repository.boundary.requireCurrent(expectedGeneration)
        // Without configuration or a session there is nothing to ask billing, so premium is denied
        // locally and the result is false.
        if (!config.isConfigured || !repository.hasSession) {
            repository.withCurrent(expectedGeneration) {
                entitlementExpiryJob?.cancel()
                mutableState.update {
                    AccountPolicies.denyPremium(it)
                }
                false
            }
        } else {
            if (state.value.profile == null) {
                loadAccount()
            }
            // In the snapshot, first is the pending request key, which is compared against
            // operation keys, and second is the provider session id sent for verification.
            val pending = repository.pendingSnapshot(expectedGeneration)
            pending.second?.let { session ->
                try {
                    val verified = repository.billing(
                        "checkout/verify",
                        "POST",
                        json("sessionId" to session)
                    )
                    // Only a status that PendingCheckoutPolicy treats as terminal clears the
                    // pending checkout. Other statuses keep it for a later retry.
                    if (PendingCheckoutPolicy.verifiedTerminal(text(verified, "status"))) {
                        clearPending(expectedGeneration, pending)
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: SupersededSession) {
                    throw failure
                } catch (failure: Exception) {
                    // Verification is best effort; the entitlement overview follows.
                }
            }
            // The entitlement overview is read even when verification failed, since it alone
            // decides premium.
            val entitlements = repository.billing("me")
            repository.withCurrent(expectedGeneration) {
                // Clears a pending checkout that the overview's operations list reports as
                // finished.
                clearConfirmedTerminalPending(entitlements, expectedGeneration)
                val premium = AccountValidation.premium(
                    text(entitlements, "plan"),
                    text(entitlements, "status"),
                    text(entitlements, "periodEnd")
                )
                // Any earlier expiry timer is cancelled before a new one may start, so only the
                // latest periodEnd is watched.
                entitlementExpiryJob?.cancel()
                // validThrough is left empty whenever premium is false.
                val periodEnd = if (premium) text(entitlements, "periodEnd") else ""
                mutableState.update { state ->
                    state.copy(
                        premium = premium,
                        validThrough = periodEnd,
                        error = ""
                    )
                }
                if (premium) {
                    entitlementExpiryJob = scope.launch {
                        onEntitlementExpiry(periodEnd, repository, expectedGeneration)
                    }
                }
                if (premium) {
                    // Active premium settles any checkout still pending, so the stored key and
                    // session are dropped.
                    clearPending(expectedGeneration, repository.pendingSnapshot(expectedGeneration))
                }
                premium
            }
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (superseded: SupersededSession) {
        // A newer session owns the state, so this stale refresh reports false without touching it.
        false
    } catch (failure: Exception) {
        val generation = repository.boundary.current()
        try {
            repository.withCurrent(generation) {
                // Writes only if this refresh still matches the current generation or no session
                // remains. The profile is kept only while a session exists.
                if (generation == expectedGeneration || !repository.hasSession) {
                    entitlementExpiryJob?.cancel()
                    mutableState.update { state ->
                        AccountPolicies.denyPremium(
                            state,
                            failure.message ?: "No se pudo verificar Premium en Payments."
                        ).copy(profile = if (repository.hasSession) state.profile else null)
                    }
                }
            }
        } catch (superseded: SupersededSession) {
            // A newer session owns the state now.
        }
        false
    }

    /**
     * Waits until periodEnd and then re-reads entitlements for the same generation, so a plan that
     * was not renewed lapses; a newer session makes it stop.
     */
    private suspend fun onEntitlementExpiry(
        periodEnd: String,
        repository: AccountRepository,
        generation: Long
    ) {
        // Waits until periodEnd, which must be an ISO-8601 instant. For example, an end ten
        // minutes ahead gives 600000 ms, and an end already past is coerced to 0, so the re-check
        // runs at once.
        delay(Duration.between(Instant.now(), Instant.parse(periodEnd)).toMillis().coerceAtLeast(0))
        // Stops if a logout or another sign-in happened while waiting.
        if (repository.boundary.current() != generation) return
        entitlementReads.withLock { refreshEntitlements(generation) }
    }

    fun refreshPremium() = runAction {
        val generation = repository.boundary.current()
        try {
            // Plans are refreshed first. A failure denies premium and is rethrown, so runAction
            // shows the error and entitlements are not read.
            refreshPlans(generation)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            repository.withCurrent(generation) {
                entitlementExpiryJob?.cancel()
                mutableState.update {
                    AccountPolicies.denyPremium(
                        it,
                        failure.message ?: "No se pudo actualizar Payments."
                    )
                }
            }
            throw failure
        }
        refreshEntitlements()
    }

    fun login(email: String, password: String) = runAction {
        // Clearing guest mode lets a later initialize load this account's profile.
        guestSelected = false
        validate(
            AccountValidation.email(email.trim()) &&
                AccountValidation.password(password, true)
        ) { "Revisa el correo y la contraseña." }
        // The email is trimmed both for validation and for the request, while the password is sent
        // exactly as typed.
        repository.auth(
            "login",
            json(
                "email" to email.trim(),
                "password" to password
            )
        )
        // The profile is loaded before entitlements so refreshEntitlements finds one and does not
        // load it again.
        loadAccount()
        refreshEntitlements()
        mutableState.update {
            it.copy(notice = "Sesión iniciada. Tus archivos permanecen en este dispositivo.")
        }
    }

    fun register(email: String, password: String, displayName: String) = runAction {
        validate(
            AccountValidation.email(email.trim()) &&
                AccountValidation.password(password) &&
                AccountValidation.name(displayName)
        ) {
            "Introduce un nombre, correo válido y contraseña de 12 a 72 caracteres."
        }
        // Registration does not sign in. The user still has to confirm the emailed code through
        // confirmEmail.
        repository.auth(
            "register",
            json(
                "email" to email.trim(),
                "password" to password,
                "displayName" to displayName.trim()
            )
        )
        mutableState.update {
            it.copy(notice = "Revisa tu correo y confirma el código de 4 dígitos.")
        }
    }

    fun confirmEmail(email: String, code: String) = runAction {
        validate(AccountValidation.email(email.trim()) && AccountValidation.code(code)) {
            "Introduce el correo y el código de 4 dígitos."
        }
        repository.auth(
            "email/confirm",
            json(
                "email" to email.trim(),
                "code" to code
            )
        )
        mutableState.update { it.copy(notice = "Correo confirmado. Ya puedes iniciar sesión.") }
    }

    fun resendConfirmation(email: String) = runAction {
        validate(AccountValidation.email(email.trim())) { "Introduce un correo válido." }
        // The notice is worded the same whether or not the account exists.
        repository.auth(
            "email/request",
            json("email" to email.trim())
        )
        mutableState.update { it.copy(notice = "Si corresponde, recibirás un nuevo código.") }
    }

    fun requestPasswordReset(email: String) = runAction {
        validate(AccountValidation.email(email.trim())) { "Introduce un correo válido." }
        // The notice stays neutral, so it does not reveal whether the email has an account.
        repository.auth(
            "password/request",
            json("email" to email.trim())
        )
        mutableState.update {
            it.copy(notice = "Si la cuenta existe, recibirás un código de recuperación.")
        }
    }

    fun resetPassword(email: String, password: String, code: String) = runAction {
        validate(
            AccountValidation.email(email.trim()) &&
                AccountValidation.code(code) &&
                AccountValidation.password(password)
        ) { "Revisa el correo, código de 4 dígitos y contraseña de 12 a 72 caracteres." }
        repository.auth(
            "password/reset",
            json(
                "email" to email.trim(),
                "password" to password,
                "code" to code
            )
        )
        mutableState.update {
            it.copy(notice = "Contraseña actualizada. Ya puedes iniciar sesión.")
        }
    }

    fun loginGoogle(activity: Activity) = runAction {
        guestSelected = false
        val generation = repository.boundary.current()
        // The challenge supplies the client id and a nonce that is bound into the Google request,
        // and both must be present. When a local web client id is configured, the challenge's id
        // must match it.
        val challenge = repository.publicAuth(
            "/v1/auth/google/challenge?clientId=${query(config.clientId)}"
        )
        val clientId = text(challenge, "clientId")
        validate(
            clientId.isNotBlank() &&
                text(challenge, "nonce").isNotBlank() &&
                (config.googleWebClientId.isBlank() || config.googleWebClientId == clientId)
        ) { "Google no está configurado para esta aplicación." }
        val option = GetSignInWithGoogleOption.Builder(clientId)
            .setNonce(text(challenge, "nonce"))
            .build()
        val credentialResponse = try {
            val manager = CredentialManager.create(activity)
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            manager.getCredential(activity, request)
        } catch (cancelled: GetCredentialCancellationException) {
            // The user closing the picker ends the action quietly, with no error.
            return@runAction
        }
        // The credential picker can stay open across a logout, so the generation is checked again
        // before the token is used.
        repository.boundary.requireCurrent(generation)
        val credential = credentialResponse.credential
        validate(
            credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) { "Google no devolvió una credencial válida." }
        // Only a CustomCredential of the Google ID token type reaches this line, because validate
        // threw otherwise.
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        repository.auth("google", json("idToken" to idToken))
        loadAccount()
        refreshEntitlements()
    }

    fun continueAsGuest() {
        // Bumped before cancelling, so the cancelled action's finally block leaves busy alone.
        operations.incrementAndGet()
        actionJob?.cancel()
        guestSelected = true
        // The state reset runs inside detachForLogout and keeps only the catalog and the Google
        // flag. The detached token is revoked in the background, and revoke failures are ignored.
        val detachedToken = repository.detachForLogout {
            entitlementExpiryJob?.cancel()
            mutableState.update {
                AccountState(plans = it.plans, googleEnabled = it.googleEnabled)
            }
        }
        scope.launch { runCatching { repository.revoke(detachedToken) } }
    }

    fun logout() {
        guestSelected = false
        operations.incrementAndGet()
        actionJob?.cancel()
        // Same reset as continueAsGuest, plus a notice. Afterwards the detached token is revoked
        // and the platform credential state is cleared, each attempt ignoring its own failure.
        val detachedToken = repository.detachForLogout {
            entitlementExpiryJob?.cancel()
            mutableState.update {
                AccountState(
                    plans = it.plans,
                    googleEnabled = it.googleEnabled,
                    notice = "Sesión cerrada. Tu trabajo local sigue disponible."
                )
            }
        }
        scope.launch {
            runCatching { repository.revoke(detachedToken) }
            runCatching {
                CredentialManager.create(application).clearCredentialState(
                    ClearCredentialStateRequest()
                )
            }
        }
    }

    /** Account-scoped namespace for play transactions. */
    fun playAccountKey(): String? = state.value.profile?.id?.let {
        "$it:${repository.boundary.current()}"
    }

    /** Forwards only the allowed play transaction paths to billing. */
    suspend fun playRequest(path: String, body: String?): String {
        // Only these three billing paths can be reached. Any other path throws
        // IllegalArgumentException.
        require(path in setOf("play/context", "play/verify", "play/one-time/verify"))
        val method = if (body == null) "GET" else "POST"
        // A null body means GET. Otherwise the body must parse as a JSON object or the parser
        // throws.
        val json = body?.let { JsonParser.parseString(it).asJsonObject }
        return repository.billing(path, method, json).toString()
    }

    fun checkout(activity: Activity, provider: String = "") = runAction {
        val generation = repository.boundary.current()
        validate(config.externalCheckoutEnabled) {
            "Las compras externas están desactivadas para esta distribución."
        }
        validate(state.value.signedIn) { "Inicia sesión para vincular Premium a tu cuenta." }
        val plans = refreshPlans(generation)
        validate(plans.paymentsEnabled && plans.premium.priceMinor > 0L) {
            "Los pagos todavía no están configurados en Payments."
        }
        // A stored provider takes priority over the argument, so a retry resumes the same
        // operation. With neither, the first provider in the catalog is used.
        val selectedProvider = repository.pending("provider") ?: provider.ifBlank {
            plans.providers.firstOrNull() ?: throw AccountFailure(0, "No hay un proveedor de pagos disponible.")
        }
        validate(selectedProvider in plans.providers) { "El proveedor elegido no está disponible." }
        repository.pending("provider", selectedProvider)
        // The request key is persisted before the first call and reused on every retry, so
        // repeated attempts name the same checkout.
        var requestKey = repository.pending("key") ?: UUID.randomUUID().toString().also {
            repository.pending("key", it)
        }
        // Polls up to eight times with 1.5 s between tries, so about 10.5 s of waiting plus
        // network time before giving up.
        repeat(8) {
            val response = try {
                repository.billing(
                    "checkout",
                    "POST",
                    key = requestKey,
                    provider = selectedProvider
                )
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: SupersededSession) {
                throw failure
            } catch (failure: Exception) {
                // Before rethrowing, the overview is read so that a checkout already reported as
                // finished does not stay pending. Errors from that read are swallowed.
                try {
                    val overview = repository.billing("me")
                    clearConfirmedTerminalPending(overview, generation)
                } catch (nested: CancellationException) {
                    throw nested
                } catch (nested: SupersededSession) {
                    throw nested
                } catch (ignored: Exception) {
                    // The original checkout failure is reported below.
                }
                throw failure
            }
            // The server may replace the request key. The confirmed key is stored and used for the
            // next poll.
            text(response, "requestKey").takeIf { it.isNotBlank() }?.let { confirmedKey ->
                requestKey = confirmedKey
                repository.pending("key", confirmedKey)
            }
            // Any status other than these three, including an empty one, falls through to the
            // delay and polls again.
            when (text(response, "status")) {
                "READY" -> {
                    validate(text(response, "providerSessionId").isNotBlank()) {
                        "Payments no devolvió un identificador de operación."
                    }
                    // The provider session id is stored before the browser opens, so a later
                    // refreshEntitlements can verify it.
                    repository.pending("session", text(response, "providerSessionId"))
                    openPayment(
                        activity,
                        text(response, "checkoutUrl"),
                        plans.checkoutHosts,
                        config.allowedCheckoutHosts
                    )
                    return@runAction
                }
                "COMPLETED" -> {
                    refreshEntitlements()
                    return@runAction
                }
                "REJECTED", "EXPIRED" -> {
                    // A rejected or expired operation clears its pending data, so the next
                    // checkout starts with a fresh key.
                    clearPending(generation, repository.pendingSnapshot(generation))
                    throw AccountFailure(
                        0,
                        "La operación terminó sin confirmarse. Puedes iniciar otra."
                    )
                }
            }
            delay(1_500)
        }
        throw AccountFailure(
            0,
            "El pago sigue preparándose. Reintenta para continuar la misma operación."
        )
    }

    fun portal(activity: Activity) = runAction {
        val generation = repository.boundary.current()
        validate(config.externalCheckoutEnabled) {
            "La administración externa está desactivada para esta distribución."
        }
        validate(state.value.signedIn) { "Inicia sesión para consultar tu suscripción." }
        // Plans are refreshed here only to get the current management hosts for the URL check.
        val plans = refreshPlans(generation)
        val response = repository.billing("portal", "POST")
        openPayment(
            activity,
            text(response, "url"),
            plans.managementHosts,
            config.allowedManagementHosts
        )
    }

    private fun openPayment(
        activity: Activity,
        url: String,
        catalogHosts: Set<String>,
        allowedHosts: Set<String>
    ) {
        // The URL must pass AccountValidation.paymentUrl against the hosts that
        // AccountPolicies.paymentHosts builds from the catalog and config lists before any
        // Activity starts.
        val trusted = AccountPolicies.paymentHosts(catalogHosts, allowedHosts)
        validate(AccountValidation.paymentUrl(url, trusted)) { "Destino de pago no autorizado." }
        try {
            // Any launch failure, such as no browser being able to handle the intent, is turned
            // into a user-facing AccountFailure.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (failure: Exception) {
            throw AccountFailure(
                0,
                "No hay un navegador disponible para abrir esta operación."
            )
        }
    }

    private fun clearConfirmedTerminalPending(
        overview: JsonObject,
        expectedGeneration: Long
    ) {
        // A missing or non-array operations field gives an empty list, and non-object elements are
        // skipped. Each entry becomes a pair of requestKey and status.
        val confirmedTerminals = overview.get("operations")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }
            ?.map { text(it, "requestKey") to text(it, "status") }
            .orEmpty()
        repository.withCurrent(expectedGeneration) {
            // The snapshot is read inside withCurrent, so the comparison and the clear both belong
            // to the same generation.
            val pending = repository.pendingSnapshot(expectedGeneration)
            if (PendingCheckoutPolicy.confirmedTerminal(pending.first, confirmedTerminals)) {
                clearPending(expectedGeneration, pending)
            }
        }
    }

    /**
     * Passes the generation together with the snapshot the caller read earlier.
     */
    private fun clearPending(
        expectedGeneration: Long,
        expected: Pair<String?, String?>
    ) = repository.clearPending(expectedGeneration, expected)

    private inline fun validate(condition: Boolean, message: () -> String) {
        // Every validation failure uses code 0 with the given message.
        if (!condition) throw AccountFailure(0, message())
    }

    private fun runAction(block: suspend () -> Unit) {
        // A second action while one is running is dropped, not queued.
        if (state.value.busy) return
        val operation = operations.incrementAndGet()
        // Stale error and notice text is cleared when a new action starts.
        mutableState.update { it.copy(busy = true, error = "", notice = "") }
        actionJob = scope.launch {
            try {
                config.requireConfigured()
                block()
            } catch (failure: CancellationException) {
                throw failure
            } catch (superseded: SupersededSession) {
                // A newer session owns the state now; nothing to report.
            } catch (failure: Exception) {
                // On failure the profile and premium survive only while a session still exists.
                // Without one, both are cleared.
                mutableState.update {
                    it.copy(
                        profile = it.profile.takeIf { repository.hasSession },
                        premium = if (repository.hasSession) it.premium else false,
                        error = failure.message ?: "No se pudo completar la operación."
                    )
                }
            } finally {
                // Only the newest operation clears busy, so a superseded action cannot unlock the
                // UI while a later one runs.
                if (operations.get() == operation) {
                    mutableState.update { it.copy(busy = false) }
                }
            }
        }
    }

    companion object {
        /**
         * Instances are never removed, so each key keeps its controller for the life of the
         * process.
         */
        private val instances = mutableMapOf<String, AccountController>()

        /**
         * Synchronized so that concurrent first calls cannot create two controllers for the same
         * key.
         */
        @Synchronized
        fun get(context: Context, config: AccountConfig): AccountController {
            // Keyed by package name and appCode, so one app can hold separate controllers for
            // different app codes.
            val key = "${context.applicationContext.packageName}:${config.appCode}"
            val existing = instances[key]
            if (existing != null) {
                // A second call with a different config for an existing key throws instead of
                // silently returning the first controller.
                require(existing.config == config) {
                    "Use one AccountConfig per application."
                }
                return existing
            }
            return AccountController(context, config).also { instances[key] = it }
        }
    }
}
