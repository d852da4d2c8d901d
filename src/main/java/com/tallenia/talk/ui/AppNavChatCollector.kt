/*
 * Opens "chat/<id>" for a non-null chat id once Auth.uid is set, then clears pendingChat so the
 * same chat opens only once.
 */
package com.tallenia.talk.ui

import androidx.navigation.NavHostController
import com.tallenia.talk.data.Auth
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class AppNavChatCollector(
    private val nav: NavHostController,
    private val pendingChat: MutableStateFlow<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // While signed out, the id stays in pendingChat.
        if (value != null && Auth.uid != null) { nav.navigate("chat/$value"); pendingChat.value = null }
    }
}
