package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/**
 * Отправляет стикер в чат. Ошибка показывается тостом.
 */
internal class StickerSender(
    private val chatId: String,
    private val stickerId: String,
    private val context: Context,
) {

    /** Отправить выбранный стикер. */
    suspend fun send() {
        // The caller never sees a failure. It only becomes a toast, and only when friendlyError
        // returns non-null.
        runCatching { Chats.sendSticker(chatId, stickerId) }.exceptionOrNull()?.let { e ->
            friendlyError(e)?.let { m -> toast(context, m) }
        }
    }
}
