package com.tallenia.talk.ui

import com.tallenia.talk.data.CallLogEntry
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tapping a call row opens the direct chat with that peer. */
internal class OpenCallAction(
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val entry: CallLogEntry,
) : () -> Unit {
    override fun invoke() {
        // Any failure from openDirectWith or onOpen is caught and dropped, so a failed open does
        // nothing.
        scope.launch { runCatching { onOpen(Chats.openDirectWith(entry.peerId)) } }
    }
}
