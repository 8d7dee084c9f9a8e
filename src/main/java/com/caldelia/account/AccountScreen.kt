/*
 * Shows the account screen: sign-in, registration, code confirmation and password recovery, then
 * the premium and billing section, all driven by an AccountController. CaldeliaAccountScreen
 * collects the controller's state flow into Compose state and keeps the form fields and the
 * current mode in local state. The mode string decides which fields appear, what the main button
 * validates and which controller call it makes. A lifecycle observer refreshes premium status on
 * each resume while signed in, and the hosting Activity is found by unwrapping the context so
 * Google sign-in, checkout and the portal can receive it.
 */
package com.caldelia.account

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.caldelia.playbilling.PlayBillingPanel

/**
 * In dark mode AccountBranding.dark is used as is and the primary and secondary arguments are
 * ignored; only the light scheme is copied with those overrides.
 */
@Composable
fun CaldeliaAccountTheme(
    primary: Color = AccountBranding.light.primary,
    secondary: Color = AccountBranding.light.secondary,
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) AccountBranding.dark else AccountBranding.light.copy(
            primary = primary,
            secondary = secondary,
        ),
        content = content,
    )
}

/**
 * Walks the ContextWrapper chain one base context at a time until it reaches an Activity. For
 * example, a theme wrapper around an Activity resolves in one step. It returns null when a context
 * is neither an Activity nor a wrapper, so callers must handle a missing host.
 */
private fun activity(context: Context): Activity? =
    context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let(::activity)

@Composable
fun CaldeliaAccountScreen(
    controller: AccountController,
    onContinue: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val state by controller.state.collectAsState()
    val context = LocalContext.current
    val host = activity(context)
    // Mode is one of "login", "register", "forgot", "reset" or "confirm"; any other value falls to
    // the login branch of each when. These values are held with remember, so they are lost when
    // the activity is recreated.
    var mode by remember { mutableStateOf("login") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var provider by remember { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on controller and lifecycleOwner, so the observer is re-registered if either changes,
    // and onDispose removes it so an old owner does not keep calling the controller. The check
    // reads the flow's current value when the event fires and skips the refresh while signed out
    // or busy.
    DisposableEffect(controller, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && controller.state.value.signedIn && !controller.state.value.busy) controller.refreshPremium()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs once for each controller instance and runs again only if a different controller is
    // passed.
    LaunchedEffect(controller) { controller.initialize() }
    // Clear secrets whenever the form mode or the sign-in state changes.
    LaunchedEffect(mode, state.signedIn) {
        password = ""
        code = ""
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("CaldeLia", style = MaterialTheme.typography.headlineSmall)
        Text("Tu cuenta", style = MaterialTheme.typography.headlineMedium)
        Text("El acceso es opcional. Iniciar sesión no sube ni mueve tus archivos locales.")
        TextButton(onClick = onContinue) { Text("Continuar como invitado") }
        // Any configuration message is shown above both branches, whatever the sign-in state.
        controller.config.configurationError()?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Signed in shows the profile card. Signed out with a configured backend shows the form.
        // Signed out and unconfigured shows neither, leaving only the premium section below.
        if (state.signedIn) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // orEmpty shows a blank line instead of "null" while the profile is not
                    // loaded.
                    Text(state.profile?.displayName.orEmpty())
                    Text(state.profile?.email.orEmpty())
                    TextButton(onClick = controller::logout) { Text("Cerrar sesión") }
                }
            }
        } else if (controller.config.isConfigured)  {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { mode = "login" }, enabled = !state.busy) { Text("Entrar") }
                TextButton(
                    onClick = { mode = "register" },
                    enabled = !state.busy,
                ) { Text("Crear") }
                TextButton(onClick = { mode = "forgot" }, enabled = !state.busy) { Text("Recuperar") }
            }
            Text(
                when (mode) {
                    "register" -> "Crear cuenta"
                    "forgot" -> "Recuperar acceso"
                    "reset" -> "Nueva contraseña"
                    "confirm" -> "Confirmar correo"
                    else -> "Iniciar sesión"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // The name field appears only while registering, and input is cut to 60 characters.
            if (mode == "register") {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre") },
                    singleLine = true,
                )
            }
            // Input is cut to 254 characters; surrounding spaces are removed only for validation.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.take(254) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Correo") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            if (mode in setOf("confirm", "reset")) {
                // Non-digits are dropped, then the result is cut to four characters, so typing
                // "a1b2c3d4e" stores "1234".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Código") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            // Forgot and confirm modes never show the password. Input is capped at 72 characters,
            // matching the hint shown in every mode except login.
            if (mode in setOf("login", "register", "reset")) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(72) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                if (mode != "login") Text("Entre 12 y 72 caracteres")
            }
            // Each clause after the email check has the form "mode != X || checks", so only the
            // checks for the current mode apply. In "forgot" mode only the email and the busy flag
            // matter. In "reset" mode both the code and the password must pass.
            val ready = AccountValidation.email(email.trim()) &&
                (mode != "register" || AccountValidation.password(password) && AccountValidation.name(name)) &&
                (mode != "login" || AccountValidation.password(password, true)) &&
                (mode != "reset" || AccountValidation.code(code) && AccountValidation.password(password)) &&
                (mode != "confirm" || AccountValidation.code(code)) &&
                !state.busy
            // The else branch sends login for "login" and for any unexpected mode value.
            Button(
                onClick = {
                    when (mode) {
                        "register" -> controller.register(email, password, name)
                        "forgot" -> controller.requestPasswordReset(email)
                        "reset" -> controller.resetPassword(email, password, code)
                        "confirm" -> controller.confirmEmail(email, code)
                        else -> controller.login(email, password)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
            ) {
                Text(
                    when (mode) {
                        "register" -> "Crear cuenta"
                        "forgot" -> "Enviar código"
                        "reset" -> "Cambiar contraseña"
                        "confirm" -> "Confirmar"
                        else -> "Iniciar sesión"
                    },
                )
            }
            // Switching mode here also clears the password and code through the effect keyed on
            // mode.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { mode = "confirm" }, enabled = !state.busy) { Text("Tengo código") }
                TextButton(onClick = { mode = "reset" }, enabled = !state.busy) { Text("Nueva clave") }
            }
            // Resending is offered only in confirm mode and only for an email that passes
            // validation.
            if (mode == "confirm") TextButton(
                onClick = { controller.resendConfirmation(email) },
                enabled = !state.busy && AccountValidation.email(email.trim()),
            ) { Text("Reenviar código") }
            // Needs both the Google flag from state and a resolved Activity; without a host the
            // button is hidden rather than disabled.
            if (state.googleEnabled && host != null) Button(
                onClick = { controller.loginGoogle(host) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) { Text("Continuar con Google") }
            TextButton(onClick = onContinue) { Text("Continuar como invitado") }
        }

        HorizontalDivider()
        Text("Premium", style = MaterialTheme.typography.titleLarge)
        // The price label is shown only when external checkout is enabled.
        if (controller.config.externalCheckoutEnabled) Text(controller.priceLabel())
        Text(if (state.premium) "Premium confirmado en Payments" else "Premium no está confirmado")
        if (state.signedIn) {
            Button(onClick = controller::refreshPremium, enabled = !state.busy) {
                Text("Actualizar plan")
            }
            // Checkout and the portal both need the Activity, so this block is skipped without
            // one. Chips come from the loaded plans; while plans is null none are drawn, and the
            // last chip tapped sets provider.
            if (controller.config.externalCheckoutEnabled && host != null) {
                val plans = state.plans
                plans?.providers?.forEach { item ->
                    FilterChip(
                        selected = provider == item,
                        onClick = { provider = item },
                        label = { Text(item) },
                    )
                }
                // The first clause is true only for a non-null plans, which allows the plain
                // plans.premium access after it. A missing premium plan counts as price 0, which
                // disables payment, as does an existing premium status.
                Button(
                    onClick = { controller.checkout(host, provider) },
                    enabled = !state.busy && !state.premium &&
                        plans?.paymentsEnabled == true && (plans.premium?.priceMinor ?: 0L) > 0L,
                ) { Text("Pagar de forma segura") }
                TextButton(onClick = { controller.portal(host) }, enabled = !state.busy) {
                    Text("Gestionar suscripción")
                }
            }
        }
        // The panel is shown whether or not the user is signed in. It receives the controller's
        // account key and request function, and the trailing lambda it is given calls
        // refreshEntitlements.
        PlayBillingPanel(personId = controller.playAccountKey(), backend = controller::playRequest) {
            controller.refreshEntitlements()
        }
        // The progress bar follows the busy flag, which also disables the buttons above. The
        // notice and the error are each shown only when they contain non-blank text.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.notice.isNotBlank()) Text(state.notice)
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
    }
}
