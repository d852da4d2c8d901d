package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

/** Open a direct chat with a contact: ask the backend for the chat id and hand
 *  it off to [onOpenChat]. Failures are ignored. */
internal suspend fun openDirectChat(targetUid: String, onOpenChat: (String) -> Unit) {
    // Callback exceptions are swallowed too, since onOpenChat runs inside runCatching.
    runCatching { onOpenChat(Chats.openDirectWith(targetUid)) }
}
