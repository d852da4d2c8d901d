/*
 * Sends one text to each chat id, ignoring per-chat failures.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

internal suspend fun sendToTargets(targets: List<String>, text: String) {
    for (id in targets) {
        runCatching { Chats.sendText(id, text) }
    }
}
