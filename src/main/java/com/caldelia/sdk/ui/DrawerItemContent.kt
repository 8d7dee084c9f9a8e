/*
 * Draws one navigation entry of a lazy drawer list, picked by index, with a click action that
 * closes the drawer and then navigates to the item's route.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class DrawerItemContent(
    private val items: List<SdkDrawerItem>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onNavigate: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Keyed on all four inputs, so the action is reused across recompositions and rebuilt only
        // when one of them changes.
        val onClick = remember(scope, drawerState, onNavigate, item) {
            NavigateDrawerAction(onNavigate, item, scope, drawerState)
        }
        DrawerEntry(
            item = item,
            onClick = onClick,
        )
    }
}
