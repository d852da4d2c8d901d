package com.tallenia.talk.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Server

/** Upload the picked file and make it the home wallpaper. */
internal suspend fun uploadHomeWallpaper(uri: Uri, context: Context, error: MutableState<String?>) {
    runCatching { Wallpaper.setHome(context, Server.upload("profile", uri)) }
        .onFailure { error.value = it.friendlyError() }
}
