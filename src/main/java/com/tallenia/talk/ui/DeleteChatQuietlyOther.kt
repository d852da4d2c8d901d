/*
 * Public form: deletes a chat by id, discarding any failure.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

suspend fun deleteChatQuietlyOther(id: String) {
    runCatching { Chats.deleteChat(id) }
}
