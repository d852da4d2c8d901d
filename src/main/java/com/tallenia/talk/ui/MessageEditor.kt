/*
 * Edits an existing message, identified by the id of the given message, to the new text in the
 * given chat. A failure is shown as a toast only when friendlyError returns a message for it.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/**
 * Редактирует собственное текстовое сообщение. Ошибка показывается тостом.
 */
internal class MessageEditor(
    private val chatId: String,
    private val ed: Message,
    private val newText: String,
    private val context: Context,
) {

    /** Сохранить отредактированный текст. */
    suspend fun send() {
        // When friendlyError returns null, the failure is dropped without feedback, and a
        // successful edit also shows nothing.
        runCatching { Chats.editMessage(chatId, ed.id, newText) }.exceptionOrNull()?.let { e ->
            friendlyError(e)?.let { m -> toast(context, m) }
        }
    }
}
