package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow

/** One drawer row; a disabled item is dimmed and ignores clicks. */
@Composable
internal fun DrawerEntry(item: SdkDrawerItem, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = {
            Column {
                Text(item.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                item.description?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        selected = item.selected,
        onClick = { if (item.enabled) onClick() },
        modifier = Modifier.alpha(if (item.enabled) 1f else 0.38f),
        icon = { Icon(item.icon, contentDescription = null) },
    )
}
