package com.caldelia.sdk.core

/**
 * Titular foto-fijado de una sesión: sujeto y generación local en el momento
 * de la captura.
 */
data class SessionSnapshot(
    /** Titular de la sesión. */
    val subject: String,
    /** Generación local de la sesión. */
    val generation: Long,
)
