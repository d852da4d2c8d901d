/*
 * Binds one chat to the delete callback, passing its id when invoked.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chat

internal class DeleteChatAction(private val onDelete: (String) -> Unit, private val chat: Chat) : () -> Unit {

    override fun invoke() {
        this.onDelete.invoke(this.chat.id)
    }
}
