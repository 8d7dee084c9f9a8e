/*
 * Holds one premium plan with payment flags, provider names and host sets.
 */
package com.caldelia.account

data class PlanCatalog(val premium: PremiumPlan, val paymentsEnabled: Boolean, val providers: List<String>, val checkoutHosts: Set<String>, val managementHosts: Set<String>)
