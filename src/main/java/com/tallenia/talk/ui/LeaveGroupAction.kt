package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

/** Leave the group and go back on success. */
suspend fun leaveGroupAction(chatId: String, onBack: () -> Unit) {
    // onBack runs only when leaveGroup returns; on failure nothing happens.
    runCatching { Chats.leaveGroup(chatId) }
        .onSuccess { onBack() }
}
