/*
 * Stops all voice-note playback when a Compose disposable effect ends.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.DisposableEffectResult

class StopVoiceNotesOnDispose : DisposableEffectResult {
    override fun dispose() {
        VoiceNotePlayer.stopAll()
    }
}
