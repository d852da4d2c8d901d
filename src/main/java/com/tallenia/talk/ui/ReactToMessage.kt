package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/* Sets the chosen reaction on the message and closes the reactors view. */
internal class ReactToMessage(
    private val chatId: String,
    private val message: Message,
    private val emoji: String,
    private val reactorsFor: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // The reactors view is closed only after setReaction returns; if it throws, the view stays
        // open.
        Chats.setReaction(chatId, message.id, emoji)
        reactorsFor.value = null
    }
}
