/*
 * Pairs Play product details with an optional subscription offer, a display label and optional
 * one-time purchase identifiers.
 */
package com.caldelia.playbilling

import com.android.billingclient.api.ProductDetails

data class PlayOption(
    val details: ProductDetails,
    val offer: ProductDetails.SubscriptionOfferDetails?,
    val label: String,
    val oneTimeToken: String? = null,
    val oneTimeOptionId: String? = null,
)
