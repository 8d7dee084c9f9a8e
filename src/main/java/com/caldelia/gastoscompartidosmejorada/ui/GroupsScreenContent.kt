/*
 * Renders the groups screen body inside the given padding, choosing between an empty-state prompt
 * and a scrolling list of groups. All state arrives as MutableState holders owned by the caller.
 * The code list and loading flag pick the branch, the empty-state buttons only set showCreate or
 * showJoin, and each list row receives the codes, details and loading holders. Reading .value
 * during composition makes this content recompose whenever the caller changes those holders.
 */
package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldelia.gastoscompartidosmejorada.data.GroupDetail

/**
 * Cuerpo de la pantalla de grupos: estado vacío con invitación a crear o
 * unirse, o la lista de grupos con su cabecera.
 */
class GroupsScreenContent(
    private val userId: String,
    private val onOpenGroup: (String) -> Unit,
    private val codes: MutableState<List<String>>,
    private val loading: MutableState<Boolean>,
    private val showCreate: MutableState<Boolean>,
    private val showJoin: MutableState<Boolean>,
    private val details: MutableState<Map<String, GroupDetail>>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The empty state needs both an empty list and loading finished. While the first load
            // runs, the list branch shows only the header, so the "no groups" message never
            // flashes before data arrives.
            if (codes.value.isEmpty() && !loading.value) {
                // Estado vacío: el usuario no tiene grupos todavía.
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.Group,
                        null,
                        Modifier.width(64.dp).height(64.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Sin grupos todavía", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Crea un grupo para dividir gastos con amigos, familia o compañeros.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Both buttons only set caller-owned flags to true; opening the dialogs and
                    // resetting the flags happens wherever those flags are read.
                    Button(onClick = { showCreate.value = true }) { Text("Crear grupo") }
                    TextButton(onClick = { showJoin.value = true }) { Text("Unirme a un grupo con código") }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The header is the first lazy item, so it scrolls together with the groups.
                    item { GroupsScreenHeader(showJoin) }
                    // The list is read once so the size and key lambdas index the same snapshot.
                    // With ["A1","B2"], rows 0 and 1 get keys "A1" and "B2". Codes must be unique
                    // because LazyColumn requires distinct keys.
                    val groupList = codes.value
                    // Cada grupo se identifica por su código.
                    items(groupList.size, key = { i -> groupList[i] }) { i ->
                        GroupListItem(groupList, i, userId, onOpenGroup, details, loading)
                    }
                }
            }
        }
    }
}
