/*
 * Defines one fixed dark Material 3 color scheme and a theme composable that applies it to the
 * given content.
 */
package com.caldelia.gastoscompartidosmejorada.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set; darkColorScheme fills every other role with its own dark
 * defaults.
 */
private val Scheme = darkColorScheme(
    // Accent color: #4ADE80
    primary = Color(0xFF4ADE80),
    onPrimary = Color(0xFF052E16),
    primaryContainer = Color(0xFF14532D),
    onPrimaryContainer = Color(0xFFBBF7D0),

    secondary = Color(0xFFFBBF24),
    onSecondary = Color(0xFF451A03),

    // Backgrounds
    background = Color(0xFF0B0F0D),
    onBackground = Color(0xFFE8F5EC),

    // Surfaces
    surface = Color(0xFF121815),
    onSurface = Color(0xFFE8F5EC),
    surfaceVariant = Color(0xFF1B2420),
    onSurfaceVariant = Color(0xFFA8BDB0),

    error = Color(0xFFF87171),

    outline = Color(0xFF2A3A32),
)

@Composable
fun GastosCompartidosMejoradaTheme(content: @Composable () -> Unit) {
    // There is no light scheme or dynamic color, so the system theme never changes these colors.
    MaterialTheme(
        colorScheme = Scheme,
        content = content
    )
}
