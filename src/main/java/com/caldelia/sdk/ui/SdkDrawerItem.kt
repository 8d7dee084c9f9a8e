package com.caldelia.sdk.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only route, label and icon must be given; selected, enabled and description have defaults.
 */
data class SdkDrawerItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val description: String? = null,
)
