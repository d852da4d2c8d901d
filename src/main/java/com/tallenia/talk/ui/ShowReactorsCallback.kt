/*
 * Puts the captured message into reactorsFor, overwriting any previous value each time it runs.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Message

class ShowReactorsCallback(private val m: Message, private val reactorsFor: MutableState<Message?>) : () -> Unit {
    override fun invoke() { reactorsFor.value = m }
}
