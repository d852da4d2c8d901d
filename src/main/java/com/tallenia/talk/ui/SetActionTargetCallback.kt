/*
 * Stores the captured message in actionTarget, so Compose readers of that state recompose.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Message

class SetActionTargetCallback(private val m: Message, private val actionTarget: MutableState<Message?>) : () -> Unit {
    override fun invoke() { actionTarget.value = m }
}
