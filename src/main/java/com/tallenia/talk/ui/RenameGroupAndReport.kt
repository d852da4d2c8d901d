/*
 * Saves a new title for a group chat through Chats and shows a toast if that call throws.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/** 그룹 이름을 저장하고, 실패하면 사용자에게 알린다. */
internal suspend fun renameGroupAndReport(chatId: String, newTitle: String, context: Context) {
    val renameFailure = runCatching { Chats.renameGroup(chatId, newTitle) }.exceptionOrNull()
    // Nothing is shown on success, or when friendlyError yields null for the failure.
    renameFailure?.let { friendlyError(it) }?.let { toast(context, it) }
}
