/*
 * Binds one chat to the add-to-tab callback, passing its id when invoked.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chat

internal class AddToTabAction(private val onAddToTab: (String) -> Unit, private val chat: Chat) : () -> Unit {

    override fun invoke() {
        this.onAddToTab.invoke(this.chat.id)
    }
}
