package com.tallenia.talk.ui

import android.net.Uri
import com.tallenia.talk.data.Chats

/**
 * Отправляет голосовое сообщение. Ошибки не перехватываются и без UI-фидбека.
 */
internal class VoiceSender(
    private val chatId: String,
    private val uri: Uri,
    private val once: Boolean,
) {

    /** Отправить записанное голосовое. */
    suspend fun send() { Chats.sendVoice(chatId, uri, once) }
}
