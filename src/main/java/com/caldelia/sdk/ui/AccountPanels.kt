/*
 * Builds the Compose panels for account sign-in, subscription, profile and account deletion on top
 * of CoreClients. The account panel shows a logout view when the session has a non-blank subject
 * and the login screen otherwise. Every login-screen action and logout go through submit, which
 * drops a call while another is loading and turns the result or failure into one SdkLoginState.
 * The core-backed subscription and deletion panels keep their own message and loading state and
 * launch core calls in the composition's coroutine scope. The profile panel and the status-based
 * subscription overload only place their content helpers inside a full-width Card.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldelia.sdk.core.CoreClients
import com.caldelia.sdk.core.CoreFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Delegates with default branding and no custom icon, so onAbort and onContinueAsGuest stay null
 * and the login screen gets no abort or guest callbacks.
 */
@Composable
fun SdkAccountPanel(
    core: CoreClients,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
) = SdkAccountPanel(
    core = core,
    branding = SdkLoginBranding(),
    onClose = onClose,
    modifier = modifier,
    content = null,
)

@Composable
fun SdkAccountPanel(
    core: CoreClients,
    branding: SdkLoginBranding,
    onClose: () -> Unit = {},
    modifier: Modifier = Modifier,
    content: (@Composable (Modifier) -> Unit)? = null,
    onAbort: (() -> Unit)? = null,
    onContinueAsGuest: (() -> Unit)? = null,
) {
    // Seeded from the session and keyed on core, so a new client starts from its own subject;
    // login and logout receive this state, and a blank value selects the login screen below.
    val subject = remember(core) { mutableStateOf(core.session.subject) }
    // One state is shared by every action of this panel, so a loading flag set by one action also
    // blocks the others through submit.
    val state = remember(core) { mutableStateOf(SdkLoginState()) }
    val scope = rememberCoroutineScope()
    // Coroutines started earlier read this State when they finish, so they call the onClose of the
    // latest recomposition rather than the lambda captured at launch.
    val currentClose = rememberUpdatedState(onClose)
    if (subject.value.isNotBlank()) {
        Column(
            modifier = modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Mi cuenta", style = MaterialTheme.typography.headlineSmall)
            // Logout runs through submit too, so the button is disabled while loading and a second
            // tap is ignored.
            Button(onClick = {
                submit(scope, state) {
                    // The local session is cleared even if the server revoke fails; that failure is
                    // then shown as the error.
                    logout(core, subject, currentClose)
                    SdkLoginState(message = "Sesión cerrada.")
                }
            }, enabled = !state.value.loading) { Text("Cerrar sesión") }
            // Only the error is shown here; the success message set after logout is not rendered
            // in this branch.
            state.value.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    } else {
        // Remembered with core, state and scope as keys, so SdkLoginActions receives the same
        // lambda instances across recompositions until one of those changes.
        val loginAction = remember(core, state, scope) {
            { email: String, password: String ->
                submit(scope, state) {
                    // The subject is read back from the session after login, so a blank subject
                    // keeps the login screen visible even though the call returned.
                    // The panel closes only after a successful sign-in; failures keep it open with
                    // the error.
                    login(core, email, password, subject, currentClose)
                    SdkLoginState(message = "Sesión iniciada.")
                }
            }
        }
        val registerAction = remember(core, state, scope) {
            { name: String, email: String, password: String ->
                submit(scope, state) {
                    // The helper's returned SdkLoginState replaces the panel state directly, so
                    // whatever message or error it sets is what the login screen shows next.
                    register(core, email, password, name)
                }
            }
        }
        val verifyEmailAction = remember(core, state, scope) {
            { email: String, code: String ->
                submit(scope, state) {
                    confirmEmail(core, email, code)
                }
            }
        }
        val requestResetAction = remember(core, state, scope) {
            { email: String ->
                submit(scope, state) {
                    requestPasswordReset(core, email)
                }
            }
        }
        val resendCodeAction = remember(core, state, scope) {
            { email: String ->
                submit(scope, state) {
                    requestEmailCode(core, email)
                }
            }
        }
        val resetPasswordAction = remember(core, state, scope) {
            { email: String, code: String, password: String ->
                submit(scope, state) {
                    resetPassword(core, email, code, password)
                }
            }
        }
        SdkLoginScreen(
            state = state.value,
            actions = SdkLoginActions(
                onLogin = loginAction,
                onRegister = registerAction,
                onConfirm = verifyEmailAction,
                onRecover = requestResetAction,
                onResend = resendCodeAction,
                onReset = resetPasswordAction,
                onAbort = onAbort,
                onGuest = onContinueAsGuest,
            ),
            branding = branding,
            modifier = modifier,
            customIcon = content,
        )
    }
}

// Runs the operation unless one is already in progress and publishes its result or failure as the login state.
private fun submit(
    scope: CoroutineScope,
    state: MutableState<SdkLoginState>,
    operation: suspend () -> SdkLoginState,
) {
    // The loading flag is set synchronously before launch, so a second tap in the same frame
    // already sees loading = true and returns without starting a second operation.
    if (state.value.loading) return
    // The whole state is replaced, which clears any earlier message, error or trace id while the
    // operation runs.
    state.value = SdkLoginState(loading = true)
    scope.launch {
        state.value = try {
            operation()
        } catch (error: CancellationException) {
            throw error
        } catch (error: CoreFailure) {
            SdkLoginState(error = error.message, traceId = error.traceId)
        } catch (error: Exception) {
            // Any other exception becomes a fixed generic message with no trace id; Throwables
            // that are not Exceptions are not caught here.
            SdkLoginState(error = "No se pudo completar la operación. Inténtalo de nuevo.")
        }
    }
}

/**
 * On each tap the entitlement is read first; if its status field is ACTIVE the plan is shown,
 * falling back to the word vigente when plan is missing, and otherwise a checkout is started.
 */
@Composable
fun SdkSubscriptionPanel(
    core: CoreClients,
    onCancel: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val message = remember { mutableStateOf("Consulta tu plan") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Suscripción", style = MaterialTheme.typography.headlineSmall)
        Text(message.value)
        Button(
            onClick = {
                scope.launch {
                    loading.value = true
                    message.value = runCatching {
                        val status = core.entitlement()
                        // A missing status field gives null, which is not ACTIVE and so leads to
                        // the checkout branch.
                        if (status["status"]?.asString == "ACTIVE") {
                            "Suscripción activa: ${status["plan"]?.asString ?: "vigente"}"
                        } else {
                            // A new random UUID string is generated per tap, so two taps on an
                            // inactive account pass two different values.
                            core.checkout(UUID.randomUUID().toString())
                            "Checkout iniciado. Revisa tu proveedor y consulta el estado."
                        }
                    }.getOrElse { it.message ?: "Servicio temporalmente no disponible" }
                    loading.value = false
                }
            },
            enabled = !loading.value,
        ) { Text("Gestionar Premium") }
        // The cancel button exists only when a callback is given and is disabled while a request
        // runs.
        if (onCancel != null) {
            Button(onClick = onCancel, enabled = !loading.value) { Text("Cancelar") }
        }
    }
}

/**
 * Holds no state: it forwards every argument to ProfileCardContent inside a full-width Card, and
 * content runs in that helper's ColumnScope.
 */
@Composable
fun SdkProfilePanel(
    isAuthenticated: Boolean,
    modifier: Modifier = Modifier,
    displayName: String? = null,
    email: String? = null,
    subscriptionStatus: String = "Modo invitado",
    roles: List<String> = emptyList(),
    plan: String? = null,
    onLogin: (() -> Unit)? = null,
    onManageSubscription: (() -> Unit)? = null,
    onDeleteAccount: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Card(modifier = modifier.fillMaxWidth()) {
        ProfileCardContent(
            isAuthenticated = isAuthenticated,
            subscriptionStatus = subscriptionStatus,
            roles = roles,
            onLogin = onLogin,
            displayName = displayName,
            email = email,
            onManageSubscription = onManageSubscription,
            plan = plan,
            onDeleteAccount = onDeleteAccount,
            content = content,
        )
    }
}

/**
 * Stateless overload chosen by its String status parameter instead of CoreClients; it forwards
 * everything to SubscriptionCardContent inside a full-width Card.
 */
@Composable
fun SdkSubscriptionPanel(
    status: String,
    modifier: Modifier = Modifier,
    availablePlans: List<String> = emptyList(),
    isTrialAvailable: Boolean = false,
    onStartTrial: (() -> Unit)? = null,
    onBillingInfo: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Card(modifier = modifier.fillMaxWidth()) {
        SubscriptionCardContent(
            status = status,
            availablePlans = availablePlans,
            isTrialAvailable = isTrialAvailable,
            onStartTrial = onStartTrial,
            onBillingInfo = onBillingInfo,
            content = content,
        )
    }
}

/**
 * Deletion runs in two steps: requesting deletion stores a request id, which reveals a code field
 * and an acceptance checkbox, and confirmation sends the id, code and acceptance together;
 * cancelling a pending deletion is separate and leaves the stored id as it is.
 */
@Composable
fun SdkDeletionPanel(
    core: CoreClients,
    onDeleted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Id of the deletion request awaiting its emailed code; blank until one was made.
    val request = remember { mutableStateOf("") }
    // Holds only digits, at most four, because of the filter in onValueChange below.
    val code = remember { mutableStateOf("") }
    val accepted = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Eliminar cuenta", style = MaterialTheme.typography.headlineSmall)
        Text("La desactivación y el plazo de eliminación los define Auth. Confirma el alcance antes de continuar.")
        TextButton(
            enabled = !loading.value,
            onClick = {
                scope.launch {
                    loading.value = true
                    runCatching {
                        core.cancelDeletion()
                        "La cancelación de eliminación fue solicitada. Revisa tu cuenta para confirmar el estado."
                    }.onSuccess { message.value = it }.onFailure { message.value = it.message ?: "Operación temporalmente no disponible" }
                    loading.value = false
                }
            },
        ) { Text("Cancelar eliminación pendiente") }
        Button(
            enabled = !loading.value && request.value.isBlank(),
            onClick = {
                scope.launch {
                    loading.value = true
                    runCatching {
                        // The returned request id reveals the code entry and disables a second
                        // request while it is non-blank.
                        request.value = core.requestDeletion()["requestId"].asString
                        "Código de confirmación enviado. Confirma la dirección antes de eliminar."
                    }.onSuccess { message.value = it }.onFailure { message.value = it.message ?: "Operación temporalmente no disponible" }
                    loading.value = false
                }
            },
        ) { Text("Solicitar eliminación") }
        // The code entry and confirmation appear only once a request id exists.
        if (request.value.isNotBlank()) {
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(4) },
                enabled = !loading.value,
                label = { Text("Código recibido") },
            )
            Row {
                Checkbox(checked = accepted.value, enabled = !loading.value, onCheckedChange = { accepted.value = it })
                Text("Entiendo y acepto el alcance de esta solicitud")
            }
            Button(
                enabled = !loading.value && accepted.value && code.value.length == 4,
                onClick = {
                    scope.launch {
                        loading.value = true
                        runCatching {
                            // onDeleted runs only after confirmDeletion returns without throwing;
                            // an exception from either one replaces the success message with the
                            // failure text.
                            core.confirmDeletion(request.value, code.value, accepted.value)
                            onDeleted()
                            "Eliminación confirmada. La recuperación queda sujeta a la política de Auth."
                        }.onSuccess { message.value = it }.onFailure { message.value = it.message ?: "Operación temporalmente no disponible" }
                        loading.value = false
                    }
                },
            ) { Text("Confirmar eliminación") }
        }
        // The message line stays hidden until some operation has set a non-blank message.
        if (message.value.isNotBlank()) {
            Text(message.value)
        }
    }
}
