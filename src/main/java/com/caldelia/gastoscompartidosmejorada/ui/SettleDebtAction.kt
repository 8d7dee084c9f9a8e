/*
 * Runs the settle dialog's confirm step. It clears any old error and marks busy, then launches a
 * coroutine that records a settlement of amt from debt.from to debt.to under the group's code.
 * Success calls onSettled, and any exception's message goes into error.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.runtime.MutableState

import com.caldelia.gastoscompartidosmejorada.data.Debt
import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.gastoscompartidosmejorada.data.GroupDetail

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm action of the settle dialog: records the settlement and reports success or failure. */
internal class SettleDebtAction(
    val scope: CoroutineScope,
    val detail: GroupDetail,
    val debt: Debt,
    val amt: BigDecimal,
    val userId: String,
    val onSettled: () -> Unit,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
) {
    operator fun invoke() {
        error.value = null; busy.value = true
        scope.launch {
            try {
                GastosApi.settle(detail.summary.code, debt.from, debt.to, amt, userId)
                onSettled()
            } catch (e: Exception) {
                error.value = e.message
            }
            // This line runs after both success and a caught failure, so the button label always
            // returns to "Confirmar" and the dialog can be retried.
            busy.value = false
        }
    }
}
