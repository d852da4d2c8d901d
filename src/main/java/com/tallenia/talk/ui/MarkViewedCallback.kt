/*
 * No-argument callback forwarding the chat id and captured message's id to Chats.markViewed.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

class MarkViewedCallback(private val chatId: String, private val m: Message) : () -> Unit {
    override fun invoke() { Chats.markViewed(chatId, m.id) }
}
