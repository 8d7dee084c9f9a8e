/*
 * Draws the optional premium entry of the drawer. The entry is highlighted when the current route
 * is "premium". A tap closes the drawer in the given scope and then calls onPremium.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumDrawerItemContent(
    private val premiumLabel: String?,
    private val selectedRoute: String?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onPremium: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Without a label the app offers no premium entry, so nothing is drawn.
        val label = premiumLabel ?: return
        val premiumItem = SdkDrawerItem(
            route = "premium",
            label = label,
            icon = Icons.Outlined.Star,
            selected = selectedRoute == "premium",
        )
        DrawerEntry(
            item = premiumItem,
            onClick = {
                scope.launch {
                    // The close is awaited first, so onPremium runs only once the drawer is shut.
                    closeDrawer(drawerState)
                    onPremium()
                }
            },
        )
    }
}
