/*
 * Parses a JSON billing catalog for the installed app and turns billing periods into Spanish
 * labels. parse returns a disabled, empty catalog when "enabled" is false. Otherwise it checks the
 * package names, the account id format and the product count, then builds the PlayProduct entries.
 * A failed check throws IllegalArgumentException from require, and a missing or mistyped required
 * key throws JSONException.
 */
package com.caldelia.playbilling

import org.json.JSONArray
import org.json.JSONObject

/**
 * When subscriptionPurchaseAllowed is not passed, it takes the purchaseAllowed value, so the
 * disabled catalog from parse has both set to false.
 */
data class PlayCatalog(
    val enabled: Boolean,
    val packageName: String,
    val accountId: String,
    val products: List<PlayProduct>,
    val purchaseAllowed: Boolean = false,
    val subscriptionPurchaseAllowed: Boolean = purchaseAllowed,
) {
    companion object {
        fun parse(
            raw: String,
            installedPackage: String,
        ): PlayCatalog {
            val metadata = JSONObject(raw)
            // optBoolean gives false for a missing key, so a catalog without "enabled" is treated
            // as disabled and no other field is read.
            if (!metadata.optBoolean("enabled")) {
                return PlayCatalog(
                    enabled = false,
                    packageName = installedPackage,
                    accountId = "",
                    products = emptyList(),
                )
            }
            require(metadata.getString("packageName") == installedPackage) {
                "El catálogo no corresponde a esta aplicación."
            }
            val accountId = metadata.getString("obfuscatedAccountId")
            // Only exactly 64 lowercase hex characters pass. Uppercase letters or any other length
            // fail.
            require(accountId.matches(Regex("[a-f0-9]{64}"))) {
                "No se pudo vincular la compra a tu cuenta."
            }
            val rawProducts: JSONArray = metadata.getJSONArray("products")
            // An empty array or one with more than 50 products is rejected.
            require(rawProducts.length() in 1..50) {
                "El catálogo de Google Play está incompleto."
            }
            val products = ArrayList<PlayProduct>(rawProducts.length())
            for (index in 0 until rawProducts.length()) {
                val product = rawProducts.getJSONObject(index)
                // Each product must name the installed package, or the whole parse fails.
                require(product.getString("packageName") == installedPackage)
                // When optional keys are absent, offerId is empty, purchasable is false and
                // purchaseType is "SUBSCRIPTION".
                products += PlayProduct(
                    productId = product.getString("productId"),
                    basePlanId = product.getString("basePlanId"),
                    offerId = product.optString("offerId"),
                    purchasable = product.optBoolean("purchasable", false),
                    purchaseType = product.optString("purchaseType", "SUBSCRIPTION"),
                )
            }
            // With no subscription key, {"purchaseAllowed":true} makes both flags true.
            return PlayCatalog(
                enabled = true,
                packageName = installedPackage,
                accountId = accountId,
                products = products,
                purchaseAllowed = metadata.optBoolean("purchaseAllowed", false),
                subscriptionPurchaseAllowed = metadata.optBoolean(
                    "subscriptionPurchaseAllowed",
                    metadata.optBoolean("purchaseAllowed", false),
                ),
            )
        }
    }
}

fun billingPeriodLabel(period: String): String {
    // Only a single number and unit match. For example, "P3M" gives "3 meses", while "P1Y2M" or
    // "P0D" get the fallback label.
    val match = Regex("""P([1-9][0-9]*)([DWMY])""").matchEntire(period) ?: return "periodo del plan"
    // toIntOrNull catches counts too large for Int.
    val amount = match.groupValues[1].toIntOrNull() ?: return "periodo del plan"
    val unit = when (match.groupValues[2]) {
        "D" -> if (amount == 1) "día" else "días"
        "W" -> if (amount == 1) "semana" else "semanas"
        "M" -> if (amount == 1) "mes" else "meses"
        else -> if (amount == 1) "año" else "años"
    }
    return "$amount $unit"
}
