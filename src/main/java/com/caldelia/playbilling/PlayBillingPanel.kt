package com.caldelia.playbilling

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Google Play purchases for the signed-in person (null when signed out). The latest personId,
 * backend and onRefresh are always used; the billing connection closes when the panel leaves.
 */
@Composable
fun PlayBillingPanel(
    personId: String?,
    backend: suspend (String, String?) -> String,
    onRefresh: suspend () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val person by rememberUpdatedState(personId)
    val currentBackend by rememberUpdatedState(backend)
    val currentRefresh by rememberUpdatedState(onRefresh)
    val purchases = remember(context) {
        PlayPurchases(context, scope, { person }, { path, body -> currentBackend(path, body) }, { currentRefresh() })
    }
    DisposableEffect(purchases) { onDispose { purchases.close() } }
    LaunchedEffect(purchases, personId) { purchases.accountChanged() }
    val ui by purchases.state.collectAsState()
    val activity = activity(context)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Google Play", style = MaterialTheme.typography.titleMedium)
        if (ui.loading) LinearProgressIndicator()
        if (ui.message.isNotBlank()) Text(ui.message)
        if (ui.configured && activity != null) ui.options.forEach { option ->
            Text(option.label)
            Button(
                onClick = { purchases.buy(activity, option) },
                enabled = !ui.loading && ui.purchaseAllowed &&
                    (option.offer == null || ui.subscriptionPurchaseAllowed),
            ) { Text("Comprar") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = purchases::restore, enabled = personId != null && !ui.loading) {
                Text("Restaurar compras")
            }
            TextButton(onClick = { purchases.manage(context) }) { Text("Administrar en Google Play") }
        }
    }
}

private fun activity(context: Context): Activity? =
    context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let(::activity)
