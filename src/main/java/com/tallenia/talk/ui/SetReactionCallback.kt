/*
 * Forwards the chosen emoji with the chat and message ids to Chats.setReaction.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

class SetReactionCallback(private val chatId: String, private val m: Message) : (String) -> Unit {
    override fun invoke(emo: String) { Chats.setReaction(chatId, m.id, emo) }
}
