/*
 * Pairs a wallpaper id with its light and dark color lists.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.graphics.Color

class WallpaperPreset(val id: String, val light: List<Color>, val dark: List<Color>)
