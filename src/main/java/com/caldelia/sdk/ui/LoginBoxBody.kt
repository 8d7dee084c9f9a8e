package com.caldelia.sdk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * The login box: a branded header and the form of the current [SdkLoginStep]. Wide screens put the
 * header beside the form, narrow ones above it.
 */
@Composable
internal fun BoxWithConstraintsScope.LoginBoxBody(
    branding: SdkLoginBranding,
    logo: @Composable (Modifier) -> Unit,
    state: SdkLoginState,
    modeDelegate: MutableState<SdkLoginStep>,
    actions: SdkLoginActions,
    nameDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    codeDelegate: MutableState<String>,
    errorLocation: BringIntoViewRequester,
) {
    var mode by modeDelegate
    // Keyed on the whole state, so the same next step asked twice in a row is still followed.
    LaunchedEffect(state) { state.nextStep?.let { mode = it } }
    LaunchedEffect(mode) { actions.onStepChange?.invoke(mode) }
    // A new error is scrolled into view, even when the form is longer than the screen.
    LaunchedEffect(state.error) { if (state.error != null) errorLocation.bringIntoView() }
    val wide = maxWidth >= 720.dp
    val scroll = rememberScrollState()
    val form: @Composable (Modifier) -> Unit = {
        LoginForm(branding, state, modeDelegate, actions, nameDelegate, emailDelegate,
            passwordDelegate, codeDelegate, errorLocation, it)
    }
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LoginHero(branding, logo, Modifier.weight(1f))
            form(Modifier.weight(1f).verticalScroll(scroll))
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoginHero(branding, logo, Modifier.fillMaxWidth())
            form(Modifier)
        }
    }
}

@Composable
private fun LoginHero(branding: SdkLoginBranding, logo: @Composable (Modifier) -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    val style = branding.heroStyle
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(style?.background ?: SolidColor(colors.primaryContainer))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val title = style?.title ?: colors.onPrimaryContainer
        val subtitle = style?.subtitle ?: colors.onPrimaryContainer
        logo(Modifier.size(56.dp))
        Text(
            text = buildAnnotatedString {
                append(branding.appName)
                withStyle(SpanStyle(color = style?.accent ?: colors.primary)) { append(branding.accentSuffix) }
            },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = title,
        )
        Text(branding.headerTitle, style = MaterialTheme.typography.titleLarge, color = title)
        Text(branding.headerSubtitle, style = MaterialTheme.typography.bodyMedium, color = subtitle)
        branding.storyEyebrow?.let { Text(it, style = MaterialTheme.typography.labelLarge, color = subtitle) }
        branding.storyMessages.forEach { Text(it, style = MaterialTheme.typography.bodyMedium, color = subtitle) }
        branding.features.forEach { Text("✓ $it", style = MaterialTheme.typography.bodyMedium, color = subtitle) }
    }
}

@Composable
private fun LoginForm(
    branding: SdkLoginBranding,
    state: SdkLoginState,
    modeDelegate: MutableState<SdkLoginStep>,
    actions: SdkLoginActions,
    nameDelegate: MutableState<String>,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    codeDelegate: MutableState<String>,
    errorLocation: BringIntoViewRequester,
    modifier: Modifier,
) {
    var mode by modeDelegate
    val name by nameDelegate
    val email by emailDelegate
    val password by passwordDelegate
    val code by codeDelegate
    val idle = !state.loading
    Column(
        modifier = modifier.widthIn(max = 480.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (mode) {
            SdkLoginStep.LOGIN -> {
                Text(branding.welcome, style = MaterialTheme.typography.labelLarge)
                Heading(branding.loginTitle, branding.loginDescription)
                Text(branding.accountDescription, style = MaterialTheme.typography.bodySmall)
                Field(emailDelegate, "Correo electrónico", KeyboardType.Email, idle)
                Field(passwordDelegate, "Contraseña", KeyboardType.Password, idle)
                Submit(branding.loginButton, idle && email.isNotBlank() && password.isNotEmpty()) { actions.onLogin(email, password) }
                actions.onGoogle?.let {
                    OutlinedButton(onClick = it, enabled = idle, modifier = Modifier.fillMaxWidth()) {
                        Text("Continuar con Google")
                    }
                }
                Link("¿Olvidaste tu contraseña?", idle) { mode = SdkLoginStep.RECOVER }
                Link("Crear una cuenta", idle) { mode = SdkLoginStep.REGISTER }
                Link("Tengo un código de confirmación", idle) { mode = SdkLoginStep.CONFIRM }
                actions.onGuest?.let { guest ->
                    branding.guestDescription?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Link("Continuar como invitado", idle, guest)
                }
            }
            SdkLoginStep.REGISTER -> {
                Heading("Crear cuenta", "Completa tus datos; te enviaremos un código para confirmar el correo.")
                Field(nameDelegate, "Nombre", KeyboardType.Text, idle)
                Field(emailDelegate, "Correo electrónico", KeyboardType.Email, idle)
                Field(passwordDelegate, "Contraseña", KeyboardType.Password, idle)
                Submit("Crear cuenta", idle && name.isNotBlank() && email.isNotBlank() && password.isNotEmpty()) { actions.onRegister(name, email, password) }
                Link("Ya tengo cuenta", idle) { mode = SdkLoginStep.LOGIN }
            }
            SdkLoginStep.CONFIRM -> {
                Heading("Confirma tu correo", "Escribe el código que enviamos a tu correo.")
                Field(emailDelegate, "Correo electrónico", KeyboardType.Email, idle)
                Field(codeDelegate, "Código", KeyboardType.Number, idle)
                Submit("Confirmar correo", idle && email.isNotBlank() && code.isNotBlank()) { actions.onConfirm(email, code) }
                Link("Reenviar código", idle && email.isNotBlank()) { actions.onResend(email) }
                Link("Volver a iniciar sesión", idle) { mode = SdkLoginStep.LOGIN }
            }
            SdkLoginStep.RECOVER -> {
                Heading("Recupera tu contraseña", "Te enviaremos un código para crear una nueva.")
                Field(emailDelegate, "Correo electrónico", KeyboardType.Email, idle)
                Submit("Enviar código", idle && email.isNotBlank()) { actions.onRecover(email) }
                Link("Ya tengo un código", idle) { mode = SdkLoginStep.RESET }
                Link("Volver a iniciar sesión", idle) { mode = SdkLoginStep.LOGIN }
            }
            SdkLoginStep.RESET -> {
                Heading("Nueva contraseña", "Escribe el código recibido y tu nueva contraseña.")
                Field(emailDelegate, "Correo electrónico", KeyboardType.Email, idle)
                Field(codeDelegate, "Código", KeyboardType.Number, idle)
                Field(passwordDelegate, "Nueva contraseña", KeyboardType.Password, idle)
                Submit("Cambiar contraseña", idle && email.isNotBlank() && code.isNotBlank() && password.isNotEmpty()) { actions.onReset(email, code, password) }
                Link("Volver a iniciar sesión", idle) { mode = SdkLoginStep.LOGIN }
            }
        }
        actions.onAbort?.let { Link("Cancelar", idle, it) }
        if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.googleStage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.error?.let {
            Column(modifier = Modifier.bringIntoViewRequester(errorLocation)) {
                Text(it, color = MaterialTheme.colorScheme.error)
                state.traceId?.let { trace ->
                    Text("Referencia: $trace", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun Heading(title: String, description: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Field(value: MutableState<String>, label: String, type: KeyboardType, enabled: Boolean) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Submit(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

@Composable
private fun Link(text: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(text) }
}
