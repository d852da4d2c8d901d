package com.tallenia.talk.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * On-demand update flow: reports an unreachable server or an up-to-date app
 * with a toast, otherwise downloads and installs the newer build.
 */
internal suspend fun checkForUpdate(context: Context, t: Str, updating: MutableState<Boolean>) {
    val info = com.tallenia.talk.data.AppUpdate.latest()
    when {
        info == null -> android.widget.Toast.makeText(
                context, t.errCantReachServer, android.widget.Toast.LENGTH_SHORT).show()
        // Only builds newer than version code 78 count as an update.
        info.code <= 78 ->
            android.widget.Toast.makeText(
                context, t.upToDate, android.widget.Toast.LENGTH_SHORT).show()
        else -> {
            updating.value = true
            val ok = com.tallenia.talk.data.AppUpdate
                .downloadAndInstall(context, info.url)
            updating.value = false
            if (!ok) android.widget.Toast.makeText(
                    context, t.errGeneric, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
