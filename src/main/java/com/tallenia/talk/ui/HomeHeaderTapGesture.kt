/*
 * Makes a pointer handler that calls onPick for each tap detected on the element.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

fun homeHeaderTapGesture(onPick: () -> Unit): PointerInputEventHandler = PointerInputEventHandler { detectTapGestures(onTap = { onPick() }) }
