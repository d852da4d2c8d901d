/*
 * Deletes each chat currently listed, one at a time; a failed delete does not stop the rest.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.State
import com.tallenia.talk.data.Chat
import com.tallenia.talk.data.Chats

suspend fun deleteAllChats(chats: State<List<Chat>?>) {
    // A null list means there is nothing to delete.
    val list = chats.value ?: return
    for (chat in list) runCatching { Chats.deleteChat(chat.id) }
}
