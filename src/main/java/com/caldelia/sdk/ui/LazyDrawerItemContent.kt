/*
 * Draws the drawer entry for one lazy-list index, using the item at that index and, as its click
 * handler, a NavigateDrawerAction built from the shared coroutine scope, drawer state and
 * navigation callback.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class LazyDrawerItemContent(
    private val items: List<SdkDrawerItem>,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass indices below items.size.
        val item = items[index]
        // The click handler is only rebuilt when one of its captured values changes.
        val onClick = remember(coroutineScope, drawerState, onNavigate, item) {
            NavigateDrawerAction(
                onNavigate = onNavigate,
                item = item,
                scope = coroutineScope,
                drawerState = drawerState
            )
        }
        DrawerEntry(
            item = item,
            onClick = onClick
        )
    }
}
