/*
 * Holds a group's summary with its members, expenses, balances keyed by string, debts and
 * settlements.
 */
package com.caldelia.gastoscompartidosmejorada.data

import java.math.BigDecimal

data class GroupDetail(
    val summary: GroupSummary,
    val members: List<Member>,
    val expenses: List<Expense>,
    val balances: Map<String, BigDecimal>,
    val debts: List<Debt>,
    val settlements: List<Settlement>
)
