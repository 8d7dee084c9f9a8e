package com.caldelia.gastoscompartidosmejorada.ui

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONArray
import org.json.JSONObject

/** Amount with two decimals followed by the currency code, e.g. "12.50 MXN". */
fun money(amount: BigDecimal, currency: String): String =
    "${amount.setScale(2, RoundingMode.HALF_UP).toPlainString()} $currency"

/**
 * Equal split of an amount: the ids under "equal" (read by Expense.splitMembers) and each one's
 * share in cents under "cents"; shares sum to the amount, remainder cents go to the first ids.
 */
object EqualSplit {
    fun divide(amountPlain: String, memberIds: List<String>): String {
        val total = BigDecimal(amountPlain).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
        val base = total / memberIds.size
        val extra = total % memberIds.size
        val cents = JSONObject()
        memberIds.forEachIndexed { i, id -> cents.put(id, base + if (i < extra) 1 else 0) }
        return JSONObject().put("equal", JSONArray(memberIds)).put("cents", cents).toString()
    }
}
