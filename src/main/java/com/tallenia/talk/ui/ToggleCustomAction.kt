/*
 * Invoking this passes the bound chat's id to the toggle callback.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chat

internal class ToggleCustomAction(private val onToggleCustom: (String) -> Unit, private val chat: Chat) : () -> Unit {

    override fun invoke() {
        onToggleCustom(chat.id)
    }
}
