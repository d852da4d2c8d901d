/*
 * Opens the support chat whose id Chats returns, or stores a friendly error message.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Chats

internal suspend fun openSupportChat(onOpenChat: (String) -> Unit, error: MutableState<String?>) {
    runCatching { Chats.openSupport() }
        .onSuccess { cid ->
            if (cid.isNotEmpty()) onOpenChat(cid)
        }
        .onFailure { e ->
            error.value = e.friendlyError()
        }
}
