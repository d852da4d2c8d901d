package com.tallenia.talk.ui

import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats

/**
 * Sign out is a single action: sign out, clear the cached chats, then
 * leave the screen.
 */
internal suspend fun signOutUser(onSignedOut: () -> Unit) {
    Auth.signOut()
    Chats.clearCache()
    onSignedOut()
}
