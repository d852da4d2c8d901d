/*
 * Calls Chats.unpinMessage for the chat, silently ignoring any thrown failure.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

class UnpinMessageJob(private val chatId: String) {
    suspend fun invoke() { runCatching { Chats.unpinMessage(chatId) } }
}
