/*
 * Toggles a user's block state through Chats, then toasts the new state on success or a friendly
 * error on failure.
 */
package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats

/** Block/unblock another user and toast the result. */
suspend fun setBlockedAction(other: String, isBlocked: Boolean, strings: Str, context: Context) {
    // isBlocked is the current state, so its negation is sent.
    runCatching { Chats.setBlocked(other, !isBlocked) }
        .onSuccess {
            toast(context, if (isBlocked) strings.unblockedDone else strings.blockedDone)
        }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
