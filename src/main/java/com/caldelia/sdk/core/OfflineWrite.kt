package com.caldelia.sdk.core

/**
 * Resultado de una escritura guardada primero en local: en línea se confirma
 * contra la API; sin conexión queda pendiente de enviar.
 */
sealed interface OfflineWrite<out T> {
    data class Confirmed<T>(val value: T) : OfflineWrite<T>
    /**
     * Pending is typed Nothing, so one object serves as a pending result for any T.
     */
    data object Pending : OfflineWrite<Nothing>
}
