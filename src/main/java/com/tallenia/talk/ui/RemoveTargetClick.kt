/*
 * A click callback that writes uid into removeTarget, a shared Compose state that others can
 * observe.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

internal class RemoveTargetClick(
    private val uid: String,
    private val removeTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = uid
    }
}
