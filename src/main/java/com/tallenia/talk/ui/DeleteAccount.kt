package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats

/**
 * Deletes the account, drops the local chat cache and leaves the screen.
 * Any failure is shown through the error state instead.
 */
internal suspend fun deleteAccount(onSignedOut: () -> Unit, error: MutableState<String?>) {
    try {
        Auth.deleteAccount()
        Chats.clearCache()
        onSignedOut()
    } catch (e: Exception) {
        error.value = e.friendlyError()
    }
}
