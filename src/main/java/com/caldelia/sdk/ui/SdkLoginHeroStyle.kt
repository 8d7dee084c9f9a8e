/*
 * Groups the hero area's background brush with its text and accent colors.
 */
package com.caldelia.sdk.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class SdkLoginHeroStyle(
    val background: Brush,
    val title: Color,
    val subtitle: Color,
    val accent: Color,
    val onAccent: Color
)
