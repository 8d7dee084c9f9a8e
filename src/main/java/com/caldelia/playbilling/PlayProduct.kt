/*
 * One product entry built from the catalog JSON by PlayCatalog.parse.
 */
package com.caldelia.playbilling

data class PlayProduct(
    val productId: String,
    val basePlanId: String,
    val offerId: String,
    val purchasable: Boolean,
    val purchaseType: String = "SUBSCRIPTION",
)
