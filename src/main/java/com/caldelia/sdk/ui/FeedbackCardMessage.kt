/*
 * Shows a fixed feedback message as medium body text, coloured to sit on a secondary container
 * inside a column.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class FeedbackCardMessage(private val message: String) {

    @Composable
    fun ColumnScope.Content() {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
