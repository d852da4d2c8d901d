/*
 * Suspends while animating the reply offset back to zero with the default spec.
 */
package com.tallenia.talk.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetReplyOffset(replyOffset: Animatable<Float, AnimationVector1D>) {
    replyOffset.animateTo(0f)
}
