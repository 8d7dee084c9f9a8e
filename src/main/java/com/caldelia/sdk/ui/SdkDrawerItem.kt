package com.caldelia.sdk.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only selected and enabled have defaults; description may be omitted.
 */
data class SdkDrawerItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val description: String? = null,
)
