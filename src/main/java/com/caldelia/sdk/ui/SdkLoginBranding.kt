/*
 * Holds the text and optional hero styling for the SDK login screen, with Spanish default copy and
 * empty or null optional parts.
 */
package com.caldelia.sdk.ui

/**
 * The welcome and headerSubtitle defaults embed appName at construction, but copy(appName = ...)
 * keeps the strings already built.
 */
data class SdkLoginBranding(
    val appName: String = "Nimbusworks",
    val accentSuffix: String = "",
    val welcome: String = "Te damos la bienvenida a $appName",
    val headerTitle: String = "Tu espacio, a un paso.",
    val headerSubtitle: String = "Entra para continuar en $appName.",
    val loginTitle: String = "Bienvenido de nuevo",
    val loginDescription: String = "Inicia sesión para entrar a tu espacio.",
    val loginButton: String = "Entrar",
    val accountDescription: String = "Usa el correo de tu cuenta.",
    val guestDescription: String? = null,
    val storyEyebrow: String? = null,
    val storyMessages: List<String> = emptyList(),
    val features: List<String> = emptyList(),
    val heroStyle: SdkLoginHeroStyle? = null
)
