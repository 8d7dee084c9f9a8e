/*
 * Renders the group screen's scaffold body from Compose state that the caller owns. It shows a
 * spinner while loading is true, or an error text when there is no detail; otherwise it builds a
 * lazy list from the loaded GroupDetail. Because invoke reads loading, detail and error, the body
 * recomposes whenever any of them changes. The list does not act on its own but writes back to
 * shared state: picking a debt sets settleTarget, and expense rows bump tick or set error.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldelia.gastoscompartidosmejorada.data.Debt
import com.caldelia.gastoscompartidosmejorada.data.GroupDetail

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope

/** Scaffold body of the group screen: loading spinner, error text or the group's detail list. */
internal class GroupScreenBodyContent(
    val userId: String,
    val scope: CoroutineScope,
    val code: String,
    val loading: MutableState<Boolean>,
    val detail: MutableState<GroupDetail?>,
    val error: MutableState<String?>,
    val settleTarget: MutableState<Debt?>,
    val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Order matters here. Loading is checked first, so any detail still held is hidden while a
        // load runs, and a missing detail is only reported once loading is false.
        when {
            loading.value -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                    content = { CircularProgressIndicator() },
                )
            }
            // With no detail, the error text is shown, falling back to "Sin datos" when error is
            // also null.
            detail.value == null -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                    content = {
                        Text(error.value ?: "Sin datos", color = MaterialTheme.colorScheme.error)
                    },
                )
            }
            else -> {
                // The previous branch handles null, so detail is non-null here. Reading it once
                // into d means every section below uses the same GroupDetail.
                val d = detail.value!!
                // A user with no entry in balances is shown as zero, so a new member gets
                // BigDecimal.ZERO rather than a crash or a blank.
                val myBal = d.balances[userId] ?: BigDecimal.ZERO

                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { balanceHeader(myBal, d) }
                    item { membersSection(d, userId) }

                    // The debts section is only added when there is at least one debt. onSettle
                    // only stores the chosen debt in settleTarget and leaves the settling to
                    // whoever observes it.
                    if (d.debts.isNotEmpty()) {
                        item {
                            debtsSection(
                                d = d,
                                userId = userId,
                                onSettle = { settleTarget.value = it },
                            )
                        }
                    }

                    item { expensesHeader(d) }
                    // Rows are keyed by expense id, so ids must be unique within the list because
                    // LazyColumn rejects duplicate keys.
                    items(
                        items = d.expenses,
                        key = { it.id },
                        itemContent = expenseItems(
                            d = d,
                            userId = userId,
                            scope = scope,
                            code = code,
                            onRefresh = { tick.intValue++ },
                            onError = { error.value = it },
                        ),
                    )

                    // The empty message comes after the (empty) items block, so it sits directly
                    // under the expenses header.
                    if (d.expenses.isEmpty()) {
                        item { expensesEmptyMessage() }
                    }

                    // The header and the rows are added together, and only when settlements exist,
                    // so an empty group shows no settlements heading.
                    if (d.settlements.isNotEmpty()) {
                        item { settlementsHeader() }
                        items(
                            items = d.settlements,
                            key = { it.id },
                            itemContent = settlementItems(d),
                        )
                    }
                    // The footer is always the last item, whichever optional sections were added.
                    item { footer() }
                }
            }
        }
    }
}
