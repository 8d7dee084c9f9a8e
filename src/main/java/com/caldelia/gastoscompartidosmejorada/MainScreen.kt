package com.caldelia.gastoscompartidosmejorada

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.caldelia.account.AccountController
import com.caldelia.account.CaldeliaAccountScreen
import com.caldelia.gastoscompartidosmejorada.data.LocalStore
import com.caldelia.gastoscompartidosmejorada.ui.GroupScreen
import com.caldelia.gastoscompartidosmejorada.ui.GroupsScreen

private val GROUPS = Tab("Grupos", Icons.Filled.Group)
private val ACCOUNT = Tab("Cuenta", Icons.Filled.AccountCircle)

/**
 * Bottom navigation over groups and account; an open group takes the whole screen. Until the account
 * has loaded (or when signed out) the profile is null and the device's own id is used.
 */
@Composable
fun MainScreen(account: AccountController) {
    val state by account.state.collectAsState()
    val store = LocalStore.get(LocalContext.current)
    val userId = store.userId(state.profile?.id)
    var tab by remember { mutableStateOf(GROUPS) }
    var openGroup by remember { mutableStateOf<String?>(null) }

    val code = openGroup
    if (code != null) {
        GroupScreen(code, userId, store.userName(), onBack = { openGroup = null })
        return
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                listOf(GROUPS, ACCOUNT).forEach { t ->
                    NavigationBarItem(selected = tab == t, onClick = { tab = t },
                        icon = { Icon(t.icon, null) }, label = { Text(t.title) })
                }
            }
        },
    ) { padding ->
        if (tab == GROUPS) {
            GroupsScreen(userId, onOpenGroup = { openGroup = it }, padding)
        } else {
            Box(Modifier.fillMaxSize().padding(padding)) {
                CaldeliaAccountScreen(account, onContinue = { account.continueAsGuest(); tab = GROUPS })
            }
        }
    }
}
