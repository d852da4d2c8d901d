package com.tallenia.talk

/** ID de la conversación actualmente abierta. */
object AppState {
    /**
     * Volatile so a write on one thread is visible to readers on other threads.
     */
    @Volatile
    var openChatId: String? = null
}
