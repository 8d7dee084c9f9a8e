/*
 * Draws the profile entry of the drawer with an optional description line. A tap closes the drawer
 * and then calls onProfile. Unlike the premium entry, this one is always drawn.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileDrawerItemContent(
    private val profileLabel: String,
    private val selectedRoute: String?,
    private val profileDescription: String?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onProfile: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        val profileItem = SdkDrawerItem(
            route = "profile",
            label = profileLabel,
            icon = Icons.Outlined.Person,
            selected = selectedRoute == "account" || selectedRoute == "profile",
            description = profileDescription,
        )
        DrawerEntry(
            item = profileItem,
            onClick = {
                scope.launch {
                    // The close is awaited before onProfile runs, and a cancelled scope skips the
                    // callback.
                    closeDrawer(drawerState)
                    onProfile()
                }
            },
        )
    }
}
