package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.gastoscompartidosmejorada.data.GroupDetail
import com.caldelia.gastoscompartidosmejorada.data.LocalStore

import java.math.BigDecimal

import kotlinx.coroutines.launch

/**
 * Groups tab: the codes saved on this device with their details, plus the create and join dialogs.
 * Setting loading to true re-reads the codes from LocalStore and reloads every group.
 */
@Composable
fun GroupsScreen(userId: String, onOpenGroup: (String) -> Unit, padding: PaddingValues) {
    val store = LocalStore.get(LocalContext.current)
    val codes = remember { mutableStateOf(store.groups()) }
    val details = remember { mutableStateOf(mapOf<String, GroupDetail>()) }
    // A new user id (the account finished loading) starts a new load.
    val loading = remember(userId) { mutableStateOf(true) }
    val showCreate = remember { mutableStateOf(false) }
    val showJoin = remember { mutableStateOf(false) }

    LaunchedEffect(userId, loading.value) {
        if (!loading.value) return@LaunchedEffect
        codes.value = store.groups()
        // A group that fails to load keeps no details; its item shows the code alone.
        details.value = codes.value.mapNotNull { c ->
            try { c to GastosApi.getGroup(c, userId) } catch (e: Exception) { null }
        }.toMap()
        loading.value = false
    }

    Box(Modifier.fillMaxSize()) {
        GroupsScreenContent(userId, onOpenGroup, codes, loading, showCreate, showJoin, details)(padding)
        // The empty state has its own create button.
        if (codes.value.isNotEmpty()) {
            ExtendedFloatingActionButton(
                onClick = { showCreate.value = true },
                icon = { AddIcon() },
                text = { Text("Crear grupo") },
                modifier = Modifier.align(Alignment.BottomEnd).padding(padding).padding(16.dp),
            )
        }
    }
    if (showCreate.value) CreateGroupDialog(userId, showCreate, loading)
    if (showJoin.value) JoinGroupDialog(userId, showJoin, loading)
}

/** The user's name, sent with create and join since the server stores it. */
@Composable
private fun UserNameField(name: MutableState<String>) =
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Tu nombre") },
        modifier = Modifier.fillMaxWidth(), singleLine = true)

@Composable
private fun CreateGroupDialog(userId: String, show: MutableState<Boolean>, loading: MutableState<Boolean>) {
    val store = LocalStore.get(LocalContext.current)
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("MXN") }
    val userName = remember { mutableStateOf(store.userName()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("Crear grupo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Nombre del grupo") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(currency.value, { currency.value = it.uppercase() }, label = { Text("Moneda") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                UserNameField(userName)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value && name.value.isNotBlank() && currency.value.isNotBlank() &&
                userName.value.isNotBlank(), onClick = {
                busy.value = true; error.value = null
                store.setUserName(userName.value)
                scope.launch {
                    try {
                        val g = GastosApi.createGroup(name.value, currency.value, userId, userName.value)
                        store.addGroup(g.code)
                        loading.value = true
                        show.value = false
                    } catch (e: Exception) { error.value = e.message }
                    busy.value = false
                }
            }) { Text(if (busy.value) "Creando…" else "Crear") }
        },
        dismissButton = { TextButton({ show.value = false }) { Text("Cancelar") } },
    )
}

@Composable
private fun JoinGroupDialog(userId: String, show: MutableState<Boolean>, loading: MutableState<Boolean>) {
    val store = LocalStore.get(LocalContext.current)
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val userName = remember { mutableStateOf(store.userName()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("Unirme a un grupo con código") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(code.value, { code.value = it.trim() }, label = { Text("Código") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                UserNameField(userName)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(enabled = !busy.value && code.value.isNotBlank() && userName.value.isNotBlank(), onClick = {
                busy.value = true; error.value = ""
                store.setUserName(userName.value)
                val join = JoinGroupAction(userId, userName.value, onJoined = {
                    store.addGroup(it)
                    loading.value = true
                    show.value = false
                }, code, error, busy)
                scope.launch { join() }
            }) { with(JoinButtonLabel(busy)) { invoke() } }
        },
        dismissButton = { TextButton({ show.value = false }) { Text("Cancelar") } },
    )
}

/** Title of the group list with the join action, which only raises showJoin. */
@Composable
fun GroupsScreenHeader(showJoin: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Tus grupos", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.weight(1f))
        TextButton(onClick = { showJoin.value = true }) { Text("Unirme con código") }
    }
}

/**
 * One saved group: its name (the code until details load), members and the user's balance. Tapping
 * opens it; the delete button forgets it on this device only and reloads the list.
 */
@Composable
fun GroupListItem(
    codes: List<String>, index: Int, userId: String, onOpenGroup: (String) -> Unit,
    details: MutableState<Map<String, GroupDetail>>, loading: MutableState<Boolean>,
) {
    val store = LocalStore.get(LocalContext.current)
    val code = codes[index]
    val d = details.value[code]
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onOpenGroup(code) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(d?.summary?.name ?: code, fontWeight = FontWeight.SemiBold)
                Text("Código: $code", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                when {
                    d != null -> {
                        Text(d.members.joinToString(", ") { it.name },
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        val (text, color) = balanceText(d.balances[userId] ?: BigDecimal.ZERO, d.summary.currency)
                        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
                    }
                    loading.value -> Text("Cargando…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = {
                store.removeGroup(code)
                loading.value = true
            }) { DeleteIcon() }
        }
    }
}
