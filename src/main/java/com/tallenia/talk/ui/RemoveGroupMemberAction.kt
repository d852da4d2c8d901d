package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats

/** Remove a member from a group and toast a friendly error on failure. */
suspend fun removeGroupMemberAction(chatId: String, uid: String, context: Context) {
    // Failure never propagates; a toast appears only when friendlyError returns non-null.
    runCatching { Chats.removeGroupMember(chatId, uid) }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
