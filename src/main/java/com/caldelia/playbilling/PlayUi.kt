/*
 * Immutable billing UI state. Every field defaults to false or empty, so PlayUi() is an idle,
 * unconfigured state.
 */
package com.caldelia.playbilling

data class PlayUi(
    val loading: Boolean = false,
    val configured: Boolean = false,
    val purchaseAllowed: Boolean = false,
    val options: List<PlayOption> = emptyList(),
    val subscriptionPurchaseAllowed: Boolean = false,
    val message: String = "",
)
