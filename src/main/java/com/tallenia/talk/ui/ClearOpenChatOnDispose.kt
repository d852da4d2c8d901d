/*
 * Clears the app-wide open chat id when a Compose disposable effect ends.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.DisposableEffectResult

import com.tallenia.talk.AppState

class ClearOpenChatOnDispose : DisposableEffectResult {
    override fun dispose() {
        AppState.openChatId = null
    }
}
