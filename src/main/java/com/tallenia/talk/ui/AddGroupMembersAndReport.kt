/*
 * Adds members to a group chat through Chats and shows a toast if that call throws.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/** 멤버를 추가하고 실패하면 사용자에게 알린다. */
internal suspend fun addGroupMembersAndReport(chatId: String, ids: List<String>, context: Context) {
    val addFailure = runCatching { Chats.addGroupMembers(chatId, ids) }.exceptionOrNull()
    // Nothing is shown on success, or when friendlyError yields null for the failure.
    addFailure?.let { friendlyError(it) }?.let { toast(context, it) }
}
