/*
 * Builds a navigation drawer around an app's screen. SdkAppScaffold remembers a coroutine scope
 * and hands it, with the drawer state and all callbacks, to the invoke operator on
 * SdkAppScaffoldContent, which renders the sheet. The sheet has a fixed header with the optional
 * logo, app name, optional description and a close button. Below it is one scrolling list holding
 * the profile entry, the main routes, the premium entry, an optional divider, the footer routes
 * and an optional logout entry. Every entry receives the same scope and drawer state, so each can
 * close the one drawer the caller controls.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drawer sheet of [SdkAppScaffold]: profile header, the app's routes, premium, footer and logout. */
internal object SdkAppScaffoldContent

/**
 * Wraps the app's [content] in a modal navigation drawer; open it through [drawerState].
 */
@Composable
fun SdkAppScaffold(
    appName: String,
    profileLabel: String,
    items: List<SdkDrawerItem>,
    onNavigate: (String) -> Unit,
    onProfile: () -> Unit,
    onPremium: () -> Unit,
    modifier: Modifier = Modifier,
    drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed),
    selectedRoute: String? = null,
    profileDescription: String? = null,
    premiumLabel: String? = null,
    footerItems: List<SdkDrawerItem> = emptyList(),
    onLogout: (() -> Unit)? = null,
    logo: @Composable ((Modifier) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The scope follows this composition, so coroutines launched from drawer clicks are cancelled
    // when the scaffold leaves the screen. It is created once here and shared by the header and
    // every list entry.
    val scope = rememberCoroutineScope()
    // Arguments to the sheet are passed by position, so their order must match the invoke
    // parameters one for one. The default drawerState is remembered inside this call, so a caller
    // who wants to open the drawer must pass its own.
    ModalNavigationDrawer(
        drawerContent = {
            SdkAppScaffoldContent(
                profileLabel, selectedRoute, profileDescription, scope, drawerState, onProfile,
                items, onNavigate, premiumLabel, onPremium, footerItems, onLogout, logo, appName,
            )
        },
        modifier = modifier,
        drawerState = drawerState,
        content = content,
    )
}

/**
 * Declared as an invoke operator on the object, so calling SdkAppScaffoldContent(...) reads like
 * an ordinary composable call.
 */
@Composable
internal operator fun SdkAppScaffoldContent.invoke(
    profileLabel: String,
    selectedRoute: String?,
    profileDescription: String?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onProfile: () -> Unit,
    items: List<SdkDrawerItem>,
    onNavigate: (String) -> Unit,
    premiumLabel: String?,
    onPremium: () -> Unit,
    footerItems: List<SdkDrawerItem>,
    onLogout: (() -> Unit)?,
    logo: @Composable ((Modifier) -> Unit)?,
    appName: String,
) {
    // The sheet takes 88% of the available width, for example 352dp on a 400dp-wide screen, and
    // rounds only its trailing corners.
    ModalDrawerSheet(
        modifier = Modifier.fillMaxWidth(0.88f),
        drawerShape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            logo?.invoke(Modifier.size(44.dp))
            // The weight lets the title column take whatever width is left after the 44dp logo,
            // the close button and the 12dp gaps, so long text shrinks instead of pushing the
            // button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = appName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                if (profileDescription != null) {
                    Text(
                        text = profileDescription,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Click handlers cannot suspend, so closeDrawer runs in a coroutine launched from the
            // shared scope.
            IconButton(
                onClick = {
                    scope.launch {
                        closeDrawer(drawerState)
                    }
                },
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
        HorizontalDivider()
        // weight(1f) gives the list all the height below the header and divider, so only the list
        // scrolls while the header stays in place.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item {
                with(ProfileDrawerItemContent(
                    profileLabel = profileLabel,
                    selectedRoute = selectedRoute,
                    profileDescription = profileDescription,
                    scope = scope,
                    drawerState = drawerState,
                    onProfile = onProfile,
                )) { Content() }
            }

            // Keys are the routes, and LazyColumn rejects a key used twice, so each route must be
            // unique across both items and footerItems together. Each row hands the whole list,
            // its index and this LazyItemScope to LazyDrawerItemContent.
            itemsIndexed(items, key = { _, item -> item.route }) { index, _ ->
                LazyDrawerItemContent(
                    items = items,
                    coroutineScope = scope,
                    drawerState = drawerState,
                    onNavigate = onNavigate,
                )(this, index)
            }

            // Always emitted; PremiumDrawerItemContent draws nothing when premiumLabel is null.
            item {
                with(PremiumDrawerItemContent(
                    premiumLabel = premiumLabel,
                    selectedRoute = selectedRoute,
                    scope = scope,
                    drawerState = drawerState,
                    onPremium = onPremium,
                )) { Content() }
            }

            // The divider appears only when something follows it; with no footer items and no
            // logout callback, the list ends at the premium entry.
            if (footerItems.isNotEmpty() || onLogout != null) {
                item { HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp)) }
            }

            itemsIndexed(footerItems, key = { _, item -> item.route }) { index, _ ->
                LazyDrawerItemContent(
                    items = footerItems,
                    coroutineScope = scope,
                    drawerState = drawerState,
                    onNavigate = onNavigate,
                )(this, index)
            }

            // The logout entry exists only when a logout callback is given.
            if (onLogout != null) {
                item {
                    with(LogoutDrawerItemContent(
                        scope = scope,
                        drawerState = drawerState,
                        onLogout = onLogout,
                    )) { Content() }
                }
            }
        }
    }
}
