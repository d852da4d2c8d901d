/*
 * Deletes one chat by id and discards any failure.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

private suspend fun deleteChatQuietly(id: String) {
    runCatching { Chats.deleteChat(id) }
}
