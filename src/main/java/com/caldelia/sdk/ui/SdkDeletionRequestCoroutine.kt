/*
 * Starts a deletion request through core and stores the returned requestId in request, where the
 * confirm step reads it; busy marks the call as in flight.
 */
package com.caldelia.sdk.ui

import androidx.compose.runtime.MutableState
import com.caldelia.sdk.core.CoreClients
import java.util.concurrent.CancellationException

class SdkDeletionRequestCoroutine(
    private val core: CoreClients,
    private val busy: MutableState<Boolean>,
    private val request: MutableState<String>,
    private val message: MutableState<String>,
) {
    suspend fun execute() {
        busy.value = true
        try {
            val response = core.requestDeletion()
            // Any exception while reading the response is shown as the message and leaves request
            // unchanged.
            request.value = response["requestId"].asString
            message.value = "Revisa tu correo para confirmar la solicitud"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "No se pudo solicitar"
        } finally {
            busy.value = false
        }
    }
}
