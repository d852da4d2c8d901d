/*
 * Hands Chats.openDirectWith(uid)'s result to onOpenChat; failures are silently dropped.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

class OpenDirectChatJob(private val onOpenChat: (String) -> Unit, private val uid: String) {
    suspend fun invoke() { runCatching { onOpenChat(Chats.openDirectWith(uid)) } }
}
