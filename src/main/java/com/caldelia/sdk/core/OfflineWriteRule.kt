package com.caldelia.sdk.core

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Regla compartida por las escrituras offline-first: guardar primero en local
 * (operación de la app); si hay red intentar el envío a la API; fallos de
 * conexión dejan la escritura PENDING, errores reales de la API se propagan
 * para que la UI los muestre.
 *
 * [isConnectionFailure] decide qué excepciones son "sin conexión": por defecto
 * IOException (red caída/timeout); cada app puede ampliarlo con sus tipos de red.
 */
class OfflineWriteRule(private val online: () -> Boolean) {
    suspend fun <T> submit(
        save: suspend () -> Unit,
        send: suspend () -> T,
        isConnectionFailure: (Exception) -> Boolean = { it is IOException },
    ): OfflineWrite<T> {
        // Saving runs before the connectivity check, so the local copy exists even when sending
        // never happens or fails.
        save()
        if (!online()) return OfflineWrite.Pending
        return try {
            OfflineWrite.Confirmed(send())
        } catch (e: CancellationException) {
            // Una cancelación de corrutina jamás puede traducirse a "pendiente".
            throw e
        } catch (e: Exception) {
            // Only connection failures become Pending; any other API error is rethrown, leaving
            // the local save in place.
            if (isConnectionFailure(e)) OfflineWrite.Pending else throw e
        }
    }
}
