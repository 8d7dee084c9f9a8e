/*
 * Shows the confirm button's text, switching to a saving label while busy is true. Reading busy
 * here recomposes the label whenever it changes.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the settle dialog's confirm button. */
internal class SettleButtonLabel(
    val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (busy.value) "Guardando…" else "Confirmar")
    }
}
