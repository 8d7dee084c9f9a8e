/*
 * Renders the given premium label as text and is invoked with a RowScope receiver inside a Row.
 */
package com.caldelia.sdk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SdkProfilePremiumLabel(private val premiumLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(premiumLabel)
    }
}
