package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.AppUpdate

// Скачивает и ставит обновление; при неудаче — сообщение об ошибке.
internal suspend fun downloadUpdate(
    context: Context,
    info: AppUpdate.Info,
    t: Str,
    updating: MutableState<Boolean>
) {
    val ok = AppUpdate.downloadAndInstall(context, info.url)
    // The flag clears before the result check, so failure resets it too; a throw skips it.
    updating.value = false
    if (!ok) toast(context, t.errGeneric)
}
