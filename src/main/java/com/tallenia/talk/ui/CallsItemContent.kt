package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.tallenia.talk.data.CallLogEntry
import kotlinx.coroutines.CoroutineScope

class CallsItemContent(
    private val items: List<CallLogEntry>,
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val context: Context,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        p1.inv(p2, p3, p4)
    }
    fun LazyItemScope.inv(it: Int, composer: Composer?, changed: Int) {
        sourceInformation(composer!!, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // Bits 6 hold this scope's change state. When unknown, compare and record 4 (changed) or 2
        // (same).
        if ((changed and 6) == 0) {
            changed = changed or (if (composer!!.changed(this)) 4 else 2)
        }
        // Bits 48 hold the index's state: 32 changed, 16 same.
        if ((changed and 48) == 0) {
            changed = changed or (if (composer!!.changed(it)) 32 else 16)
        }
        // The row is skipped only when the masked flags equal 146 (2|16|128, nothing changed). Bit
        // 1 forces it to run.
        if (composer!!.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // it is an index into items and must be below items.size.
            val entry = items[it]
            composer.startReplaceGroup(177952265)
            sourceInformation(composer!!, "C*1138@55319L75,1139@55425L374,1136@55250L568:ChatsScreen.kt#leluww")
            sourceInformationMarkerStart(composer!!, -1656825875, "CC(remember):ChatsScreen.kt#9igjgp")
            // The tap handler is rebuilt whenever scope, onOpen or entry changes, so it never
            // keeps a stale entry.
            val invalid = composer.changedInstance(scope) or composer.changed(onOpen) or
                composer.changed(entry)
            // Remembered slots are read in call order, and the casts below rely on each slot
            // keeping its own handler type.
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Empty) {
                rememberedValue = OpenCallAction(scope, onOpen, entry)
                composer.updateRememberedValue(rememberedValue)
            }
            val onOpenCall = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer!!, -1656822184, "CC(remember):ChatsScreen.kt#9igjgp")
            // The call handler is rebuilt when scope, entry or context changes.
            val invalid2 = composer.changedInstance(scope) or composer.changed(entry) or
                composer.changedInstance(context)
            var rememberedValue2 = composer.rememberedValue()
            if (invalid2 || rememberedValue2 === Composer.Empty) {
                rememberedValue2 = StartCallAction(scope, entry, context)
                composer.updateRememberedValue(rememberedValue2)
            }
            sourceInformationMarkerEnd(composer)
            CallRow(entry, onOpenCall, rememberedValue2 as (Boolean) -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When skipped, the row's previous content and remembered handlers stay in place.
        composer.skipToGroupEnd()
    }
}
