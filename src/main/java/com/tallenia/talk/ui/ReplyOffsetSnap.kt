package com.tallenia.talk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Bubble follows the finger directly (snapTo, no animation). Clamped to
 * [0, 1.4× threshold] for overswipe feel. */
internal suspend fun snapReplyOffset(
    replyOffset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    swipeThresholdPx: Float,
) {
    // Hard stop at 0 — can only swipe right (positive), never left past rest position.
    val max = swipeThresholdPx * 1.4f
    // Example: threshold 100 gives max 140; offset 130 plus delta 20 snaps to 140, and 10 plus -30
    // snaps to 0.
    replyOffset.snapTo((replyOffset.value + delta).coerceIn(0f, max))
}
