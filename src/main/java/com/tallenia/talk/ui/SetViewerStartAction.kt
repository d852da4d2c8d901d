package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

// Click action of a media grid cell: opens the viewer at the cell's index.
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
