/*
 * Writes the captured message into replyingTo, replacing any earlier message held there.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Message

class SetReplyingToCallback(private val m: Message, private val replyingTo: MutableState<Message?>) : () -> Unit {
    override fun invoke() { replyingTo.value = m }
}
