/*
 * Renders the profile card as one padded column: a title chosen from the sign-in state, the status
 * and plan row, any roles, then only those account buttons that fit that state and have a non-null
 * handler, and last the caller's extra content. It keeps no state of its own, so each
 * recomposition shows exactly what the caller passes.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Body of [SdkProfilePanel]: who is signed in, their plan and the account actions offered. */
@Composable
internal fun ProfileCardContent(
    isAuthenticated: Boolean,
    subscriptionStatus: String,
    roles: List<String>,
    onLogin: (() -> Unit)?,
    displayName: String?,
    email: String?,
    onManageSubscription: (() -> Unit)?,
    plan: String?,
    onDeleteAccount: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When signed in, the title takes the display name, then the email, then a generic label;
        // with a null name and an email, the email becomes the title.
        Text(
            text = if (isAuthenticated) displayName ?: email ?: "Mi cuenta" else "Sin sesión iniciada",
            style = MaterialTheme.typography.titleMedium,
        )
        // The email gets its own line only when the name took the title, so it never appears
        // twice.
        if (isAuthenticated && displayName != null && email != null) {
            Text(email, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(subscriptionStatus, style = MaterialTheme.typography.bodyMedium)
            plan?.let { with(SdkProfilePremiumLabel(it)) { invoke() } }
        }
        if (roles.isNotEmpty()) {
            Text("Roles: ${roles.joinToString()}", style = MaterialTheme.typography.bodySmall)
        }
        // Login needs the signed-out state and a handler; the manage and delete actions below need
        // the signed-in state instead.
        if (!isAuthenticated && onLogin != null) {
            Button(onClick = onLogin) { Text("Iniciar sesión") }
        }
        if (isAuthenticated) {
            onManageSubscription?.let { OutlinedButton(onClick = it) { Text("Gestionar suscripción") } }
            onDeleteAccount?.let {
                TextButton(onClick = it) { Text("Eliminar cuenta", color = MaterialTheme.colorScheme.error) }
            }
        }
        content()
    }
}
