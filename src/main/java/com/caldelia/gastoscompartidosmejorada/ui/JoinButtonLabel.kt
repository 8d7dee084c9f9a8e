package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * El texto del botón "Unirse" del diálogo; cambia mientras la unión está
 * en curso.
 */
class JoinButtonLabel(
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads busy on every recomposition, so the label switches back as soon as JoinGroupAction
        // clears the flag.
        Text(if (busy.value) "Uniéndote…" else "Unirse")
    }
}
