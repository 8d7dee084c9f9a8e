/*
 * Holds a group's id, code, display name and currency.
 */
package com.caldelia.gastoscompartidosmejorada.data

data class GroupSummary(val id: Long, val code: String, val name: String, val currency: String)
