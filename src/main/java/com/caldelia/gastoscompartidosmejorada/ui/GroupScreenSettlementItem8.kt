package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldelia.gastoscompartidosmejorada.data.GroupDetail
import com.caldelia.gastoscompartidosmejorada.data.Settlement

/**
 * Renders one settlement line naming payer, amount in the group currency, and payee.
 */
private class GroupScreenSettlementItem8(
    private val items: List<Settlement>,
    private val detail: GroupDetail,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Recompute the dirty bits for the item scope and index to decide whether this item can be skipped.
        var dirty = changed
        // Bits 1-2 clear means the scope's change state is unknown, so it is asked here: 4 for
        // changed, 2 for same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Holds when scope and index are both unchanged and bit 1 is clear, so the item can be
        // skipped; the line does not depend on anything else.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            composer.startReplaceGroup(-578032400)
            Text(
                text = "${detail.nameOf(items[index].fromUser)} pagó ${items[index].amount.money(detail.summary.currency)} a ${detail.nameOf(items[index].toUser)}",
                modifier = Modifier.padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
