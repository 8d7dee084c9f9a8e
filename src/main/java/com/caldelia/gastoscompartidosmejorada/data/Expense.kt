package com.caldelia.gastoscompartidosmejorada.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Equality also compares amount's scale, so 5.0 and 5.00 make different expenses.
 */
data class Expense(
    val id: Long,
    val description: String,
    val amount: BigDecimal,
    val currency: String,
    val paidBy: String,
    val splitJson: String,
    val category: String,
    val createdBy: String,
    val createdAt: String
) {
    // Members listed under "equal" in the split JSON; empty when it can't be parsed.
    fun splitMembers(): List<String> =
        try {
            // A missing "equal" key gives an empty list instead of throwing.
            val members = JSONObject(splitJson).optJSONArray("equal") ?: JSONArray()
            (0 until members.length()).map(members::getString)
        } catch (e: Exception) { emptyList() }
}
