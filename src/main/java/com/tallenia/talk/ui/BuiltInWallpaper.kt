/*
 * Pairs a wallpaper id string with its drawable resource.
 */
package com.tallenia.talk.ui

import androidx.annotation.DrawableRes

class BuiltInWallpaper(val id: String, @DrawableRes val res: Int)
