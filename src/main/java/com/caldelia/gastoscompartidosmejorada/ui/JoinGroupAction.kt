package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.runtime.MutableState

import com.caldelia.gastoscompartidosmejorada.data.GastosApi

/**
 * La acción de unirse a un grupo con código: avisa con el código si sale
 * bien, guarda el mensaje de error si falla y siempre libera el estado
 * de ocupado.
 */
class JoinGroupAction(
    private val userId: String,
    private val userName: String,
    private val onJoined: (String) -> Unit,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // onJoined runs only if joinGroup returns without throwing, and it gets the code as it
            // stands after the call.
            GastosApi.joinGroup(code.value, userId, userName)
            onJoined(code.value)
        } catch (e: Exception) {
            // Any Exception lands here; a null message shows as "Error: null".
            error.value = "Error: ${e.message}"
        }
        // Reached on both success and failure, so the dialog never stays busy after an attempt.
        busy.value = false
    }
}
