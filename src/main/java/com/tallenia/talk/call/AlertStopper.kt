package com.tallenia.talk.call

import android.content.Context
import android.media.Ringtone
import android.os.Vibrator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlin.jvm.internal.Ref

// Stops the ringtone and cancels the vibrator when the effect is disposed;
// failures of either step are ignored.
internal class AlertStopper(
    scope: DisposableEffectScope,
    val ringtone: Ref.ObjectRef<Ringtone?>,
    val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // With no ringtone held, the stop is skipped.
        runCatching { ringtone.element?.stop() }
        // Kept in its own runCatching, so a failing ringtone stop still cancels the vibrator.
        runCatching {
            context.getSystemService(Vibrator::class.java)?.cancel()
        }
    }
}
