/*
 * Holds a title and a vector icon for one tab.
 */
package com.caldelia.gastoscompartidosmejorada

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val title: String, val icon: ImageVector)
