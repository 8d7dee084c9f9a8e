/*
 * Shows one shared-expense group. GroupScreen fetches a GroupDetail with GastosApi.getGroup and
 * fetches it again whenever its reload counter changes. The body pieces below turn that detail
 * into a balance card, member rows, debt cards with a settle action, expense rows with delete, and
 * settlement lines, resolving user ids through nameOf. Most amounts are shown in the group's
 * currency, but expense rows use each expense's own currency. AddExpenseSheet and SettleDialog are
 * overlays opened by screen-level flags; each validates input, runs its request in its own
 * coroutine scope, shows failures inline, and on success calls back so the screen closes it and
 * reloads.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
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
import com.caldelia.gastoscompartidosmejorada.data.Settlement

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pairs of stored category key and Spanish label. The empty key is the "no category" choice and
 * the sheet's default. categoryLabel and the sheet's category field look labels up here and show
 * the raw key when it is not listed.
 */
private val CATEGORIES = listOf(
    "" to "Sin categoría", "food" to "Comida", "transport" to "Transporte",
    "lodging" to "Alojamiento", "fun" to "Diversión", "shopping" to "Compras",
    "utilities" to "Servicios", "health" to "Salud", "other" to "Otro",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupScreen(code: String, userId: String, userName: String, onBack: () -> Unit) {
    // Tied to this composition, so expense deletes launched through the body are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The body reads these as MutableStates; the delegates below are the same states.
    val detailState = remember { mutableStateOf<GroupDetail?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(true) }
    // Only changes matter, not the value. Each increment restarts the load effect, and the initial
    // 0 gives the first load.
    val reloadState = remember { mutableIntStateOf(0) }
    val settlingState = remember { mutableStateOf<Debt?>(null) }
    var detail by detailState
    var error by errorState
    var loading by loadingState
    var reload by reloadState
    // Held only here and not passed to the body; the floating button sets it and the sheet
    // callbacks clear it.
    var showAddExpense by remember { mutableStateOf(false) }
    var settling by settlingState

    // Keyed on reload, so the first composition loads once and every later increment cancels the
    // running block and starts a fresh fetch.
    LaunchedEffect(reload) {
        loading = true
        error = null
        // On failure detail becomes null, dropping any previously shown data, and error takes the
        // exception message, which can itself be null.
        detail = try { GastosApi.getGroup(code, userId) } catch (e: Exception) {
            error = e.message
            null
        }
        // Reached on both the success and failure paths, because the catch returns a value instead
        // of rethrowing.
        loading = false
    }

    // Until a load succeeds, the title falls back to the raw group code.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.summary?.name ?: code) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddExpense = true }) { AddIcon() }
        },
    ) { padding ->
        GroupScreenBodyContent(userId, scope, code, loadingState, detailState, errorState, settlingState, reloadState)(padding)
    }

    // The sheet needs the loaded members and currency. If the button is tapped while detail is
    // null, the flag stays true and the sheet opens as soon as a later load succeeds.
    if (showAddExpense && detail != null) {
        // onAdded bumps reload before closing, so balances, debts and expenses are fetched again
        // with the new expense.
        AddExpenseSheet(detail!!, userId, userName, onDismiss = { showAddExpense = false },
            onAdded = { reload++; showAddExpense = false })
    }
    // A non-null debt opens the dialog; settling succeeds by bumping reload and clearing the debt,
    // which closes the dialog.
    settling?.let { debt ->
        SettleDialog(debt, detail!!, userId, onDismiss = { settling = null },
            onSettled = { reload++; settling = null })
    }
}

// ---------- Piezas del cuerpo (GroupScreenBodyContent) ----------
/** The current user's balance in the group's currency. */
@Composable
internal fun balanceHeader(myBal: BigDecimal, d: GroupDetail) {
    // Uses balanceText with its default isMe = true, so a positive balance reads "te debe".
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Tu balance", style = MaterialTheme.typography.labelMedium)
            val (text, color) = balanceText(myBal, d.summary.currency)
            Text(text, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/** The members with their balances, in the group's currency. */
@Composable
internal fun membersSection(d: GroupDetail, userId: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Integrantes
        SectionTitle("Integrantes")
        // Rows follow the order of d.members; a member with no entry in balances is shown as zero,
        // which reads "al día".
        d.members.forEach { m ->
            val bal = d.balances[m.userId] ?: BigDecimal.ZERO
            // The flag adds "(tú)" to the viewer's row and switches the positive wording for
            // everyone else.
            MemberRow(m, bal, d.summary.currency, m.userId == userId)
        }
    }
}

/** Debt cards, in the group's currency; onSettle gets the debt whose settle action was tapped. */
@Composable
internal fun debtsSection(d: GroupDetail, userId: String, onSettle: (Debt) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Quién debe a quién
        SectionTitle("Quién debe a quién")
        // An empty debt list shows a single settled message instead of cards.
        if (d.debts.isEmpty()) {
            Text("Todo saldado", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        } else {
            d.debts.forEach { debt ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // nameOf falls back to a shortened id when the debtor is not among the
                            // members.
                            Text(nameOf(d, debt.from), fontWeight = FontWeight.SemiBold)
                            ArrowIcon()
                            Text(nameOf(d, debt.to), fontWeight = FontWeight.SemiBold)
                            // The weighted spacer takes the free width, pushing the amount to the
                            // right edge.
                            Spacer(Modifier.weight(1f))
                            Text(money(debt.amount, d.summary.currency), fontWeight = FontWeight.Bold)
                        }
                        // Only the debtor or the creditor gets the settle action; debts between
                        // two other members are display only.
                        if (debt.from == userId || debt.to == userId) {
                            // The tapped Debt is passed unchanged, so its amount and both user ids
                            // reach whoever handles the settle.
                            TextButton(onClick = { onSettle(debt) },
                                contentPadding = PaddingValues(0.dp)) {
                                CheckIcon(); Spacer(Modifier.width(6.dp)); Text("Marcar como pagado")
                            }
                        }
                    }
                }
            }
        }
    }
}

// Gastos
@Composable
internal fun expensesHeader(d: GroupDetail) = SectionTitle("Gastos · ${d.expenses.size}")

/**
 * One expense row per item. The delete runs in the screen scope: onRefresh (the reload tick) only
 * after deleteExpense returns, and a failure goes to onError instead.
 */
internal fun expenseItems(
    d: GroupDetail, userId: String, scope: CoroutineScope, code: String,
    onRefresh: () -> Unit, onError: (String?) -> Unit,
): @Composable LazyItemScope.(Expense) -> Unit = { e ->
    val onDelete = remember<() -> Unit>(scope, code, e, userId) {
        {
            // The delete lambda is remembered per scope, code, expense and user, so the row keeps
            // the same onDelete across recompositions; each tap launches a new coroutine.
            scope.launch {
                try {
                    GastosApi.deleteExpense(code, e.id, userId)
                    onRefresh()
                } catch (ex: Exception) { onError(ex.message) }
            }
        }
    }
    ExpenseRow(e, d, userId, onDelete)
}

/** Shown in place of the expense rows when there are none. */
@Composable
internal fun expensesEmptyMessage() =
    Text("Aún no hay gastos. ¡Añade el primero con el +!",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium)

@Composable
internal fun settlementsHeader() = SectionTitle("Pagos registrados")

/** One line per settlement: payer, amount in the group's currency, and payee. */
internal fun settlementItems(d: GroupDetail): @Composable LazyItemScope.(Settlement) -> Unit = { s ->
    Text(
        "${nameOf(d, s.fromUser)} pagó ${money(s.amount, d.summary.currency)} a ${nameOf(d, s.toUser)}",
        modifier = Modifier.padding(start = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Bottom space so the floating add button does not cover the last row. */
@Composable
internal fun footer() = Spacer(Modifier.height(80.dp))

/**
 * Linear search over members by id. An id with no member shows its first 8 characters, or the
 * whole id if it is shorter.
 */
private fun nameOf(d: GroupDetail, uid: String) =
    d.members.firstOrNull { it.userId == uid }?.name ?: uid.take(8)

/**
 * The top padding is what separates one section from the previous one.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)

/**
 * The name with an icon sits on the left and the balance text on the right, spread by
 * SpaceBetween.
 */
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
            // Passes isMe so another member's positive balance reads "le deben" rather than "te
            // debe".
            val (text, color) = balanceText(balance, currency, isMe)
            Text(text, color = color, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Positive balance means the group owes this member ("te debe" on the viewer's own balance, "le
 * deben" on another member's), negative means the member owes. A balance of -12.50 shows "debe"
 * with 12.50, since abs() drops the sign.
 */
@Composable
internal fun balanceText(balance: BigDecimal, currency: String, isMe: Boolean = true) = when {
    // signum is used instead of equals, so a zero with scale, such as 0.00, still falls to "al
    // día". A balance of 30 on another member reads "le deben" followed by money(30, currency).
    balance.signum() > 0 -> "${if (isMe) "te debe" else "le deben"} ${money(balance, currency)}" to MaterialTheme.colorScheme.primary
    balance.signum() < 0 -> "debe ${money(balance.abs(), currency)}" to MaterialTheme.colorScheme.error
    else -> "al día" to MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
private fun ExpenseRow(e: Expense, d: GroupDetail, userId: String, onDelete: () -> Unit) {
    // The delete button is offered when the viewer either paid or created the expense.
    val mine = e.paidBy == userId || e.createdBy == userId
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(e.description, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // The share count is the size of splitMembers(). The category label is appended
                // only when the key is not blank, so uncategorised expenses show no suffix.
                Text(
                    "${nameOf(d, e.paidBy)} pagó · ${e.splitMembers().size} comparten" +
                        if (e.category.isNotBlank()) " · ${categoryLabel(e.category)}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                )
            }
            // Formatted with the expense's own currency, not the group's.
            Text(money(e.amount, e.currency), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            if (mine) IconButton(onClick = onDelete) { DeleteIcon() }
        }
    }
}

/**
 * Unknown keys are shown as they are instead of being hidden.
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
    // A separate scope, so a save in flight is cancelled once the sheet leaves composition.
    val scope = rememberCoroutineScope()
    var desc by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // The payer defaults to the viewer, and the split below starts with only the viewer selected.
    var paidBy by remember { mutableStateOf(userId) }
    var category by remember { mutableStateOf("") }
    // A set, so checking a member twice cannot add them twice.
    var selected by remember { mutableStateOf(setOf(userId)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var catMenu by remember { mutableStateOf(false) }
    var payerMenu by remember { mutableStateOf(false) }

    // Closing leaves composition, so every field above is reset the next time the sheet opens.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Añadir gasto", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(desc, { desc = it }, label = { Text("Descripción") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)
            // Keeps only digits, '.' and ','. Text like "1.2.3" still passes this filter and is
            // rejected only when saving, because it does not parse.
            OutlinedTextField(amount, { amount = it.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' } },
                label = { Text("Monto (${d.summary.currency})") }, modifier = Modifier.fillMaxWidth(),
                singleLine = true)

            // Pagó
            ExposedDropdownMenuBox(expanded = payerMenu, onExpandedChange = { payerMenu = it }) {
                // Read-only with a no-op change handler; the payer is changed only through the
                // menu, and menuAnchor attaches the menu to this field.
                OutlinedTextField(value = nameOf(d, paidBy), onValueChange = {}, readOnly = true, label = { Text("Pagó") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(payerMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth())
                // Lists every member; a pick stores their userId and closes the menu.
                ExposedDropdownMenu(payerMenu, { payerMenu = false }) {
                    d.members.forEach { m ->
                        DropdownMenuItem(text = { Text(m.name) }, onClick = { paidBy = m.userId; payerMenu = false })
                    }
                }
            }

            // Categoría
            ExposedDropdownMenuBox(expanded = catMenu, onExpandedChange = { catMenu = it }) {
                // Shows the label for the stored key. The initial "" shows "Sin categoría", and an
                // unlisted key shows as is.
                OutlinedTextField(value = CATEGORIES.find { it.first == category }?.second ?: category, onValueChange = {},
                    readOnly = true, label = { Text("Categoría") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(catMenu) },
                    modifier = Modifier.menuAnchor().fillMaxWidth())
                ExposedDropdownMenu(catMenu, { catMenu = false }) {
                    // Picking "Sin categoría" stores the empty key again.
                    CATEGORIES.forEach { (k, v) -> DropdownMenuItem(text = { Text(v) }, onClick = { category = k; catMenu = false }) }
                }
            }

            // Dividir entre
            Text("Dividir entre", style = MaterialTheme.typography.labelMedium)
            d.members.forEach { m ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking adds the member's id to the set and unchecking removes it,
                    // producing a new set each time.
                    Checkbox(m.userId in selected, {
                        selected = if (it) selected + m.userId else selected - m.userId
                    })
                    Text("${m.name}${if (m.userId == userId) " (tú)" else ""}")
                }
            }
            // Counts the current selection, so it updates on every checkbox change.
            Text("Reparto igual entre ${selected.size} personas",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            // Holds either a validation message from the button or the message of a failed save.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Comma becomes dot before parsing, so "12,50" gives 12.50. "0" and "." are both
            // rejected as "Monto inválido". busy blocks a second submit while a save runs.
            Button(
                enabled = !busy && desc.isNotBlank() && amount.isNotBlank() && selected.isNotEmpty(),
                onClick = {
                    val amt = amount.replace(',', '.').toBigDecimalOrNull()
                    if (amt == null || amt <= BigDecimal.ZERO) { error = "Monto inválido"; return@Button }
                    if (selected.isEmpty()) { error = "Elige al menos una persona"; return@Button }
                    busy = true; error = null
                    scope.launch {
                        try {
                            // toPlainString passes the amount in plain notation, never exponent
                            // form, and the selected ids go to EqualSplit.divide to build the
                            // split payload.
                            GastosApi.addExpense(
                                code = d.summary.code, paidBy = paidBy,
                                description = desc, amount = amt, category = category,
                                createdBy = userId,
                                splitJson = EqualSplit.divide(amt.toPlainString(), selected.toList()),
                            )
                            // Called only after addExpense returns; the finally block still clears
                            // busy whether it succeeded or failed.
                            onAdded()
                        } catch (e: Exception) { error = e.message } finally { busy = false }
                    }
                }, modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Guardando…" else "Guardar gasto") }
            // Extra bottom space so the save button is not flush with the sheet's edge.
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
    // Handed to SettleDebtAction, so its work ends if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Prefilled with the full debt in plain notation, for example 12.50 becomes "12.50", and left
    // editable.
    var amt by remember { mutableStateOf(debt.amount.toPlainString()) }
    // Kept as state holders rather than delegates because SettleDebtAction and SettleButtonLabel
    // receive the holders themselves.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Dismissing outside the dialog and tapping "Cancelar" both call onDismiss, which clears the
    // open debt.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Marcar como pagado") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${nameOf(d, debt.from)} le pagó a ${nameOf(d, debt.to)}",
                    style = MaterialTheme.typography.bodyMedium)
                // Unlike the sheet, this field accepts any characters; text that does not parse is
                // caught when confirming.
                OutlinedTextField(amt, { amt = it }, label = { Text("Monto (${d.summary.currency})") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Shows either the local "Monto inválido" message or whatever SettleDebtAction
                // writes into error.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                val n = amt.replace(',', '.').toBigDecimalOrNull()
                if (n == null || n <= BigDecimal.ZERO) { error.value = "Monto inválido"; return@Button }
                // Settled in the group's currency, the one the amount label above shows.
                SettleDebtAction(scope, d, debt, n, userId, onSettled, error, busy)()
            }) { with(SettleButtonLabel(busy)) { invoke() } }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
    )
}
