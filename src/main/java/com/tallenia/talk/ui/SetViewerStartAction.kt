package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

// SharedMediaScreen.kt: remember { SetViewerStartAction(index, viewerStart) } for clickable open viewer.
internal class SetViewerStartAction(
    private val index: Int,
    private val viewerStart: MutableState<Int?>
) : () -> Unit {
    /**
     * Writes the index captured at creation, so each cell opens its own position.
     */
    override fun invoke() {
        viewerStart.value = index
    }
}
