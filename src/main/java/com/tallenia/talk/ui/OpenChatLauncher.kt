/*
 * Launches OpenDirectChatJob for a user id in the given scope; invoke returns without waiting for
 * it.
 */
package com.tallenia.talk.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenChatLauncher(private val scope: CoroutineScope, private val onOpenChat: (String) -> Unit) : (String) -> Unit {
    override fun invoke(uid: String) { scope.launch { OpenDirectChatJob(onOpenChat, uid).invoke() } }
}
