/*
 * Zero-argument callback that opens the hit's chat by passing its chat id.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.SearchHit

internal class SearchHitOpener(private val onOpen: (String) -> Unit, private val hit: SearchHit) : () -> Unit {
    override operator fun invoke() = onOpen(hit.chatId)
}
