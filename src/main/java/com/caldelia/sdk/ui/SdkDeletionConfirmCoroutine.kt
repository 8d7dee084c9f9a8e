/*
 * Confirms a pending deletion by passing the request id, code and acknowledgement from shared
 * Compose states to core, then writes the outcome to message; busy is true only while the call
 * runs.
 */
package com.caldelia.sdk.ui

import androidx.compose.runtime.MutableState
import com.caldelia.sdk.core.CoreClients
import java.util.concurrent.CancellationException

class SdkDeletionConfirmCoroutine(
    private val core: CoreClients,
    private val onConfirmed: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val request: MutableState<String>,
    private val code: MutableState<String>,
    private val ack: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend fun execute() {
        busy.value = true
        try {
            core.confirmDeletion(request.value, code.value, ack.value)
            message.value = "Solicitud confirmada"
            // Reached only when core returns without throwing.
            onConfirmed()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of showing up as a message.
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "No se pudo confirmar"
        } finally {
            busy.value = false
        }
    }
}
