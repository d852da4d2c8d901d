/*
 * Invoking this calls the open callback with the bound chat's id.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chat

internal class OpenChatAction(private val onOpen: (String) -> Unit, private val chat: Chat) : () -> Unit {

    override fun invoke() {
        onOpen(chat.id)
    }
}
