package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/**
 * Отправляет/редактирует текстовое сообщение.
 *
 * Контракт: если [ed] задан → это **правка**; иначе — **отправка** нового
 * сообщения. Ошибка в обоих случаях показывается тостом.
 */
internal class TextSender(
    private val ed: Message?,
    private val chatId: String,
    private val text: String,
    private val reply: Message?,
    private val font: String,
    private val mentions: List<String>,
    private val context: Context,
) {

    /** Выполнить отправку (или правку, если [ed] задан). */
    suspend fun send() {
        // Both branches share one error path. Nothing is rethrown, and a null from friendlyError
        // means no toast.
        runCatching {
            // A non-null ed always means an edit, so reply, font and mentions are ignored then.
            if (ed != null) Chats.editMessage(chatId, ed.id, text)
            else Chats.sendText(chatId, text, reply, font, mentions)
        }.exceptionOrNull()?.let { e ->
            friendlyError(e)?.let { m -> toast(context, m) }
        }
    }
}
