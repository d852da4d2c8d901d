package com.tallenia.talk.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tallenia.talk.data.Chat

/* Multi-select for forwarding: tap toggles the chat in/out of the selection. */
internal class SelectForwardChat(
    private val selected: Boolean,
    private val picked: SnapshotStateList<String>,
    private val chat: Chat,
) : () -> Unit {
    override fun invoke() {
        // selected is fixed when this object is built, so it must match whether picked holds
        // chat.id.
        if (selected) picked.remove(chat.id) else picked.add(chat.id)
    }
}
