/*
 * Click action for a navigation entry: each call launches a coroutine that closes the drawer, then
 * passes the item's route to onNavigate.
 */
package com.caldelia.sdk.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavigateDrawerAction(
    private val onNavigate: (String) -> Unit,
    private val item: SdkDrawerItem,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Each tap launches its own coroutine.
        scope.launch {
            closeDrawer(drawerState)
            onNavigate(item.route)
        }
    }
}
