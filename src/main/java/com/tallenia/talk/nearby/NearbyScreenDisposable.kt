package com.tallenia.talk.nearby

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the shared nearby transport when the Nearby screen leaves
 * composition.
 */
internal class NearbyScreenDisposable : DisposableEffectResult {
    /**
     * Compose calls this on leaving composition and also when the effect's keys change.
     */
    override fun dispose() { NearbyChat.stop() }
}
