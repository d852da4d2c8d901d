/*
 * Sends the given text as an official broadcast, with null as the second argument. A failure is
 * shown as a toast only when friendlyError returns a message for it, and success shows nothing.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/**
 * Отправляет «официальное» сообщение. Ошибка показывается тостом.
 */
internal class OfficialBroadcaster(
    private val txt: String,
    private val context: Context,
) {

    /** Разослать официальное объявление. */
    suspend fun send() {
        runCatching { Chats.officialBroadcast(txt, null) }.exceptionOrNull()?.let { e ->
            friendlyError(e)?.let { m -> toast(context, m) }
        }
    }
}
