package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

/**
 * Убирает аватар группы. Ошибка поглощается `runCatching` без тоста.
 */
internal class GroupPhotoRemover(private val chatId: String) {

    /** Удалить групповое фото. */
    suspend fun send() { runCatching { Chats.removeGroupPhoto(chatId) } }
}
