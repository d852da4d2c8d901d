/*
 * Toggles a chat's mute state through Chats, then toasts the new state or a friendly error.
 */
package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats

/** Mute/unmute the thread and toast the result. */
suspend fun setChatMutedAction(chatId: String, isMuted: Boolean, strings: Str, context: Context) {
    // isMuted is the current state: true sends false and toasts unmutedDone.
    runCatching { Chats.setChatMuted(chatId, !isMuted) }
        .onSuccess { toast(context, if (isMuted) strings.unmutedDone else strings.mutedDone) }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
