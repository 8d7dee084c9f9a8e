package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldelia.gastoscompartidosmejorada.data.Debt
import com.caldelia.gastoscompartidosmejorada.data.Expense
import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.gastoscompartidosmejorada.data.GroupDetail
import com.caldelia.gastoscompartidosmejorada.data.Member

import java.math.BigDecimal

import kotlinx.coroutines.launch

/**
 * The empty key stands for no category. ExpenseRow omits the label when the category is blank, and
 * the picker shows "Sin categoría".
 */
private val CATEGORIES = listOf(
    "" to "Sin categoría", "food" to "Comida", "transport" to "Transporte",
    "lodging" to "Alojamiento", "fun" to "Diversión", "shopping" to "Compras",
    "utilities" to "Servicios", "health" to "Salud", "other" to "Otro",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupScreen(code: String, userId: String, userName: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<GroupDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var reload by remember { mutableIntStateOf(0) }
    var showAddExpense by remember { mutableStateOf(false) }
    var settling by remember { mutableStateOf<Debt?>(null) }

    // Keyed on reload: every successful add, delete or settlement increments it, which restarts
    // this effect and refetches the whole group from GastosApi.
    LaunchedEffect(reload) {
        loading = true
        error = null
        // A failed load leaves detail null and error set, so the body shows the message instead of
        // stale data; bumping reload re-runs this effect and clears both first.
        detail = try { GastosApi.getGroup(code, userId) } catch (e: Exception) {
            error = e.message
            null
        }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.name ?: code) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddExpense = true }) { AddIcon() }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            when {
                loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                error != null -> Text(error ?: "", color = MaterialTheme.colorScheme.error)
                detail != null -> {
                    val d = detail!!
                    // The display currency comes from the first expense, then the first debt, then
                    // "EUR". A group with no expenses and no debts always shows EUR.
                    val currency = d.expenses.firstOrNull()?.currency
                        ?: d.debts.firstOrNull()?.currency?.toString() ?: "EUR"

                    // Integrantes
                    SectionTitle("Integrantes")
                    d.members.forEach { m ->
                        val bal = d.balances.find { it.userId == m.userId }?.amount ?: BigDecimal.ZERO
                        MemberRow(m, bal, currency, m.userId == userId)
                    }

                    // Quién debe a quién
                    SectionTitle("Quién debe a quién")
                    if (d.debts.isEmpty()) {
                        Text("Todo saldado", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    } else {
                        d.debts.forEach { debt ->
                            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(nameOf(d, debt.from), fontWeight = FontWeight.SemiBold)
                                        ArrowIcon()
                                        Text(nameOf(d, debt.to), fontWeight = FontWeight.SemiBold)
                                        Spacer(Modifier.weight(1f))
                                        Text(money(debt.amount, debt.currency), fontWeight = FontWeight.Bold)
                                    }
                                    // Only the debtor or the creditor sees the settle action;
                                    // third members can view the debt but not mark it paid.
                                    if (debt.from == userId || debt.to == userId) {
                                        TextButton(onClick = { settling = debt },
                                            contentPadding = PaddingValues(0.dp)) {
                                            CheckIcon(); Spacer(Modifier.width(6.dp)); Text("Marcar como pagado")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Gastos
                    SectionTitle("Gastos · ${d.expenses.size}")
                    d.expenses.forEach { e ->
                        ExpenseRow(e, d, userId) {
                            // The delete is fire-and-forget in the screen scope: reload increments
                            // only after deleteExpense returns, and an exception there skips the
                            // reload and is not caught here.
                            scope.launch { GastosApi.deleteExpense(code, e.id, userId); reload++ }
                        }
                    }
                    // Checked after the loop so the empty-state hint replaces the list rather than
                    // sitting beside rows.
                    if (d.expenses.isEmpty()) {
                        Text("Aún no hay gastos. ¡Añade el primero con el +!",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    // Bottom space so the floating add button does not cover the last expense row.
                    Spacer(Modifier.height(80.dp))
                }
            }
        }
    }

    // The sheet needs loaded group data for members and payer names, so the add button does
    // nothing visible until detail is non-null.
    if (showAddExpense && detail != null) {
        AddExpenseSheet(detail!!, userId, userName, onDismiss = { showAddExpense = false },
            onAdded = { reload++; showAddExpense = false })
    }
    // settling is set only from a debt card, which exists only while detail is non-null, so
    // detail!! holds here unless a reload later fails while the dialog is open.
    settling?.let { debt ->
        SettleDialog(debt, detail!!, userId, onDismiss = { settling = null },
            onSettled = { reload++; settling = null })
    }
}

/**
 * Falls back to the first eight characters of the id when the user is not among the members, for
 * example after leaving the group.
 */
private fun nameOf(d: GroupDetail, uid: String) =
    d.members.firstOrNull { it.userId == uid }?.name ?: uid.take(8)

@Composable
private fun SectionTitle(text: String) =
    Text(text, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)

@Composable
private fun MemberRow(m: Member, balance: BigDecimal, currency: String, isMe: Boolean) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.People, null, modifier = Modifier.width(20.dp).height(20.dp),
                    tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("${m.name}${if (isMe) " (tú)" else ""}",
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            // Positive balance means the group owes this member, negative means the member owes. A
            // balance of -12.50 shows "debe" with 12.50, since abs() drops the sign.
            val (text, color) = when {
                balance.signum() > 0 -> "te debe ${money(balance, currency)}" to MaterialTheme.colorScheme.primary
                balance.signum() < 0 -> "debe ${money(balance.abs(), currency)}" to MaterialTheme.colorScheme.error
                else -> "al día" to MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(text, color = color, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun ExpenseRow(e: Expense, d: GroupDetail, userId: String, onDelete: () -> Unit) {
    // The delete button appears to whoever paid or whoever created the expense, which can be two
    // different people.
    val mine = e.paidBy == userId || e.createdBy == userId
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.description, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${nameOf(d, e.paidBy)} pagó · ${e.splitMembers().size} comparten" +
                        if (e.category.isNotBlank()) " · ${categoryLabel(e.category)}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(money(e.amount, e.currency), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            if (mine) IconButton(onClick = onDelete) { DeleteIcon() }
        }
    }
}

/**
 * An unknown category key is shown raw rather than hidden.
 */
private fun categoryLabel(cat: String) =
    CATEGORIES.firstOrNull { it.first == cat }?.second ?: cat

// ---------- Sheet: añadir gasto ----------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddExpenseSheet(
    d: GroupDetail, userId: String, userName: String,
    onDismiss: () -> Unit, onAdded: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var desc by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The payer defaults to the current user, and the split starts with only the current user
    // selected.
    var paidBy by remember { mutableStateOf(userId) }
    var category by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf(userId)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var catMenu by remember { mutableStateOf(false) }
    var payerMenu by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Añadir gasto", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(desc, { desc = it }, label = { Text("Descripción") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)
            // Only digits, '.' and ',' survive typing, so signs and letters never reach parsing.
            // Several separators can still be typed; "1.2.3" then fails toBigDecimalOrNull and
            // shows "Monto inválido".
            OutlinedTextField(amount, { amount = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' } },
                label = { Text("Monto (${d.expenses.firstOrNull()?.currency ?: "EUR"})") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)

            // Pagó
            ExposedDropdownMenuBox(expanded = payerMenu, onExpandedChange = { payerMenu = it }) {
                OutlinedTextField(value = nameOf(d, paidBy), onValueChange = {}, readOnly = true, label = { Text("Pagó") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(payerMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth())
                ExposedDropdownMenu(payerMenu, { payerMenu = false }) {
                    d.members.forEach { m ->
                        DropdownMenuItem(text = { Text(m.name) }, onClick = { paidBy = m.userId; payerMenu = false })
                    }
                }
            }

            // Categoría
            ExposedDropdownMenuBox(expanded = catMenu, onExpandedChange = { catMenu = it }) {
                OutlinedTextField(value = CATEGORIES.find { it.first == category }?.second ?: category, onValueChange = {},
                    readOnly = true, label = { Text("Categoría") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(catMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth())
                ExposedDropdownMenu(catMenu, { catMenu = false }) {
                    CATEGORIES.forEach { (k, v) -> DropdownMenuItem(text = { Text(v) }, onClick = { category = k; catMenu = false }) }
                }
            }

            // Dividir entre
            Text("Dividir entre", style = MaterialTheme.typography.labelMedium)
            d.members.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unchecking every member empties the set, which disables the save button
                    // through its enabled condition.
                    Checkbox(m.userId in selected, {
                        selected = if (it) selected + m.userId else selected - m.userId
                    })
                    Text("${m.name}${if (m.userId == userId) " (tú)" else ""}")
                }
            }
            Text("Reparto igual entre ${selected.size} personas",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Button(
                enabled = !busy && desc.isNotBlank() && amount.isNotBlank() && selected.isNotEmpty(),
                onClick = {
                    val amt = amount.replace(',', '.').toBigDecimalOrNull()
                    if (amt == null || amt <= BigDecimal.ZERO) { error = "Monto inválido"; return@Button }
                    if (selected.isEmpty()) { error = "Elige al menos una persona"; return@Button }
                    busy = true; error = null
                    scope.launch {
                        try {
                            // The amount is sent as a plain string so EqualSplit divides the exact
                            // decimal among the selected ids without scientific notation, for
                            // example 10 among 3 members.
                            GastosApi.addExpense(
                                groupId = d.id, paidBy = paidBy,
                                descriptionVal = desc, amount = amt, category = category,
                                createdBy = userId,
                                splitInCents = EqualSplit.divide(amt.toPlainString(), selected.toList()),
                            )
                            // onAdded runs only after addExpense returns without throwing; on
                            // failure the sheet stays open with the message and busy is reset in
                            // finally.
                            onAdded()
                        } catch (e: Exception) { error = e.message } finally { busy = false }
                    }
                }, modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Guardando…" else "Guardar gasto") }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ---------- Diálogo: marcar como pagado ----------
@Composable
private fun SettleDialog(
    debt: Debt, d: GroupDetail, userId: String,
    onDismiss: () -> Unit, onSettled: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Prefilled with the full debt as a plain string so the user can confirm as is or lower it for
    // a partial payment.
    var amt by remember { mutableStateOf(debt.amount.toPlainString()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // isMine is computed but never read below.
    val isMine = debt.from == userId

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Marcar como pagado") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${nameOf(d, debt.from)} le pagó a ${nameOf(d, debt.to)}",
                    style = MaterialTheme.typography.bodyMedium)
                // Unlike the expense sheet, this field accepts any text; bad input is caught on
                // confirm by the null or non-positive check.
                OutlinedTextField(amt, { amt = it }, label = { Text("Monto (${d.expenses.firstOrNull()?.currency ?: "EUR"})") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !busy, onClick = {
                val n = amt.replace(',', '.').toBigDecimalOrNull()
                if (n == null || n <= BigDecimal.ZERO) { error = "Monto inválido"; return@Button }
                busy = true; error = null
                scope.launch {
                    try {
                        // The settlement uses the debt's own currency, while the amount label
                        // above shows the first expense's currency, so the two can differ.
                        GastosApi.addSettlement(d.id, debt.from, debt.to, n, debt.currency.toString(), userId)
                        onSettled()
                    } catch (e: Exception) { error = e.message } finally { busy = false }
                }
            }) { Text(if (busy) "…" else "Registrar pago") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
    )
}
