/*
 * Fetches the deletion scope from core and shows its toString text in message, with busy set only
 * while the call runs.
 */
package com.caldelia.sdk.ui

import androidx.compose.runtime.MutableState
import com.caldelia.sdk.core.CoreClients
import java.util.concurrent.CancellationException

class SdkDeletionScopeCoroutine(
    private val core: CoreClients,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend fun execute() {
        busy.value = true
        try {
            val scope = core.deletionScope()
            message.value = scope.toString()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            message.value = e.message ?: "No disponible"
        } finally {
            busy.value = false
        }
    }
}
