/*
 * Draws one chat row of a lazy list from its index, taking the chat from the captured list and
 * working out its tab and selection flags from custom and selectedIds. Each row callback is
 * wrapped in an action object bound to that chat.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tallenia.talk.data.Chat

// The row lambda captured into the LazyListScope — its arguments line up
// with `items(...)`'s `itemContent: @Composable LazyItemScope.(Int) -> Unit`.
internal class ChatsListItemContent(
    private val items: List<Chat>,
    private val me: String,
    private val custom: SnapshotStateList<String>,
    private val onOpen: (String) -> Unit,
    private val onToggleCustom: (String) -> Unit,
    private val onAddToTab: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val selecting: Boolean,
    private val selectedIds: List<String>,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val c = items[i]
        // Both membership checks scan whole lists, so their cost grows with the sizes of custom
        // and selectedIds.
        ChatRow(
            chat = c,
            me = me,
            inTab = c.id in custom,
            onClick = OpenChatAction(onOpen, c),
            onToggleCustom = ToggleCustomAction(onToggleCustom, c),
            onAddToTab = AddToTabAction(onAddToTab, c),
            onDelete = DeleteChatAction(onDelete, c),
            selecting = selecting,
            selected = c.id in selectedIds
        )
    }
}
