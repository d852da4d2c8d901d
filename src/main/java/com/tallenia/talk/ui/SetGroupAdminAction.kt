package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats

/** Promote/demote a group member to/from admin and toast a friendly error on failure. */
suspend fun setGroupAdminAction(chatId: String, uid: String, adm: Boolean, context: Context) {
    // Unlike the mute and block toggles, adm is passed through unchanged.
    runCatching { Chats.setGroupAdmin(chatId, uid, adm) }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
