package com.caldelia.gastoscompartidosmejorada.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.caldelia.gastoscompartidosmejorada.data.Expense
import com.caldelia.gastoscompartidosmejorada.data.GroupDetail

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one expense row and keeps its retry callback remembered across recompositions.
 */
private class GroupScreenItemContent4(
    private val items: List<Expense>,
    private val detail: GroupDetail,
    private val userId: String,
    private val scope: CoroutineScope,
    private val code: String,
    private val tick: MutableIntState,
    private val error: MutableState<String?>,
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
        // Bits 1-2 clear means the caller left the scope's change state unknown, so it is asked
        // here: 4 for changed, 2 for same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Bits 5-6 clear means the index state is unknown; 32 marks changed, 16 same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 0x93 and comparing to 146 (0x92) holds when scope and index are both
        // unchanged and bit 1 is clear, letting the item be skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val expense = items[index]
            composer.startReplaceGroup(182224694)
            composer.startReplaceGroup(-1224400529)
            // Non-short-circuit or makes every changed call run, so each input's slot is read on
            // every pass.
            val invalid = composer.changedInstance(this.scope) or composer.changed(code) or
                composer.changedInstance(expense) or composer.changed(userId)
            var onRetry = composer.rememberedValue()
            // Builds a new callback when any captured input changed or nothing is stored yet, so
            // retry never uses a stale expense or user.
            if (invalid || onRetry == Composer.Empty) {
                onRetry = {
                    retryPendingWriteTrack(
                        scope = this@GroupScreenItemContent4.scope,
                        code = code,
                        expense = expense,
                        viewerId = userId,
                        trackState = tick,
                        error = error,
                    )
                }
                composer.updateRememberedValue(onRetry)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ExpenseRow(
                expense = expense,
                detail = detail,
                userId = userId,
                onRetry = onRetry as () -> Unit,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when nothing changed, reusing the previous output of this group.
        composer.skipToGroupEnd()
    }
}
