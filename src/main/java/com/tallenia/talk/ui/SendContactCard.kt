/*
 * Sends a contact card to the chat and reports failures by toast.
 */
package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats

/** Sends a contact card. */
internal suspend fun sendContactCard(chatId: String, name: String, phone: String, context: Context) {
    // Errors are caught here, not thrown.
    try { Chats.sendContact(chatId, name, phone) }
    catch (e: Throwable) { friendlyError(e)?.let { toast(context, it) } }
}
