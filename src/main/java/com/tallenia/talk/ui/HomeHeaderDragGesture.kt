/*
 * Builds a long-press drag handler that reorders header entries by horizontal dragging, sharing
 * progress through the passed snapshot states. Drag start records the dragged key and zeroes the
 * offset. Each drag step adds the x delta, marks the drag as moved past 6dp, and swaps with the
 * neighbour once far enough, then takes that neighbour's width plus gap off the offset so it
 * counts from the new slot. End and cancel both clear the key and offset.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Callbacks and the key list are read through State when each event arrives, so the handler uses
 * their latest values rather than those captured when it was built.
 */
fun homeHeaderDragGesture(
    key: String,
    dragKey: MutableState<String?>,
    dragDx: MutableFloatState,
    dragMoved: MutableState<Boolean>,
    isTab: Boolean,
    deleteLive: State<(String) -> Unit>,
    name: String,
    keysLive: State<List<String>>,
    rtl: Boolean,
    sizes: SnapshotStateMap<String, Int>,
    moveLive: State<(Int, Int) -> Unit>
): PointerInputEventHandler = PointerInputEventHandler {
    detectDragGesturesAfterLongPress(
        onDragStart = {
            dragKey.value = key
            dragDx.floatValue = 0f
            dragMoved.value = false
        },
        onDragEnd = {
            // A long press without movement on a tab counts as a delete request
            if (!dragMoved.value && isTab) deleteLive.value(name)
            dragKey.value = null
            dragDx.floatValue = 0f
        },
        onDragCancel = {
            dragKey.value = null
            dragDx.floatValue = 0f
        },
        onDrag = { change, drag ->
            change.consume()
            dragDx.floatValue += drag.x
            if (abs(dragDx.floatValue) > 6.dp.toPx()) dragMoved.value = true
            val ks = keysLive.value
            val idx = ks.indexOf(key)
            if (idx < 0) return@detectDragGesturesAfterLongPress

            // Swap with the neighbour once dragged past half of its width plus the gap
            val gap = 6.dp.toPx()
            if (dragDx.floatValue > 0f) {
                // With RTL a positive x delta moves toward the previous index.
                val neighbor = if (rtl) idx - 1 else idx + 1
                if (neighbor in ks.indices) {
                    // A neighbour with no recorded size counts as zero width.
                    val neighborWidth = sizes[ks[neighbor]] ?: 0
                    // Example: neighbour 100px, gap 18px: swap once the offset passes 59px, and
                    // the offset then drops by 118px.
                    if (dragDx.floatValue > (neighborWidth + gap) / 2f) {
                        moveLive.value(idx, neighbor)
                        dragDx.floatValue -= neighborWidth + gap
                    }
                }
            } else if (dragDx.floatValue < 0f) {
                // Mirror of the positive case: in RTL a negative delta moves toward the next
                // index.
                val neighbor = if (rtl) idx + 1 else idx - 1
                if (neighbor in ks.indices) {
                    val neighborWidth = sizes[ks[neighbor]] ?: 0
                    if (-dragDx.floatValue > (neighborWidth + gap) / 2f) {
                        moveLive.value(idx, neighbor)
                        dragDx.floatValue += neighborWidth + gap
                    }
                }
            }
        }
    )
}
