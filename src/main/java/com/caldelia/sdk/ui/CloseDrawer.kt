/*
 * Wraps DrawerState.close, suspending the caller until the drawer has finished closing.
 */
package com.caldelia.sdk.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
