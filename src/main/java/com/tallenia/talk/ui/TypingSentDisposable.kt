package com.tallenia.talk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * 해제될 때 타이핑 알림을 보낸 상태였다면 [onTyping]에 `false`를 전달하는 [DisposableEffectResult].
 */
internal class TypingSentDisposable(
    private val onTyping: ((Boolean) -> Unit)?,
    private val typingSent: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // False is sent only if a true was recorded, and nothing is sent when onTyping is null.
        if (typingSent.value) {
            onTyping?.invoke(false)
        }
    }
}
