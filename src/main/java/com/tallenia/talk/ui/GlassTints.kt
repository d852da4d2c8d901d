/*
 * Seven Compose colors, held as read-only properties of a singleton so every caller shares the
 * same values.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.graphics.Color

// Hues for glass tints.
object GlassTints {
    val teal     = Color(0xFF12A79D)
    val blue     = Color(0xFF3478F6)
    val purple   = Color(0xFF8E44AD)
    val green    = Color(0xFF27AE60)
    val orange   = Color(0xFFE07E22)
    val red      = Color(0xFFD64545)
    val navy     = Color(0xFF34495E)
}
