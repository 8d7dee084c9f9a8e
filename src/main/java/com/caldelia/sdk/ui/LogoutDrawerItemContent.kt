/*
 * Draws the fixed logout entry of the drawer. A tap launches a coroutine in the given scope that
 * closes the drawer and only then calls onLogout.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutDrawerItemContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onLogout: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Rebuilt on every recomposition, with selected left at its SdkDrawerItem default.
        val logoutItem = SdkDrawerItem(
            route = "logout",
            label = "Cerrar sesión",
            icon = Icons.AutoMirrored.Outlined.ExitToApp,
        )
        DrawerEntry(
            item = logoutItem,
            onClick = {
                scope.launch {
                    // The close is awaited, so onLogout runs after the drawer is shut. If the
                    // scope is cancelled first, the callback is skipped.
                    closeDrawer(drawerState)
                    onLogout()
                }
            },
        )
    }
}
