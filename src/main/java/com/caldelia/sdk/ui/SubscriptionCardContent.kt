/*
 * Renders the subscription card as one padded column: the status, any plans on offer as bullets,
 * the trial and billing actions whose conditions hold, and then the caller's extra content. It
 * keeps no state; every value and handler comes from the caller on each recomposition.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Body of the status-only [SdkSubscriptionPanel]: state, plans on offer, trial and billing links. */
@Composable
internal fun SubscriptionCardContent(
    status: String,
    availablePlans: List<String>,
    isTrialAvailable: Boolean,
    onStartTrial: (() -> Unit)?,
    onBillingInfo: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Suscripción", style = MaterialTheme.typography.titleMedium)
        Text(status, style = MaterialTheme.typography.bodyMedium)
        // With an empty plan list, neither the heading nor any bullet is drawn.
        if (availablePlans.isNotEmpty()) {
            Text("Planes disponibles", style = MaterialTheme.typography.labelLarge)
            availablePlans.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        }
        // The trial button needs both the offer and a handler for it.
        if (isTrialAvailable && onStartTrial != null) {
            Button(onClick = onStartTrial) { Text("Empezar prueba gratuita") }
        }
        // Billing info needs only its handler, unlike the trial button above, which also needs the
        // offer flag.
        onBillingInfo?.let { TextButton(onClick = it) { Text("Información de facturación") } }
        content()
    }
}
