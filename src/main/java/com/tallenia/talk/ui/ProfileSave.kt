/*
 * Saves name and photo through Chats.updateProfile, then the about text through Chats.setAbout,
 * with saving true throughout; any failure becomes a friendly error.
 */
package com.tallenia.talk.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Chats

internal suspend fun saveProfile(
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    newPhoto: MutableState<Uri?>,
    removePhoto: MutableState<Boolean>,
    about: MutableState<String>,
    str: Str,
    error: MutableState<String?>,
) {
    saving.value = true
    runCatching {
        Chats.updateProfile(
            name.value,
            newPhoto.value,
            removePhoto.value,
        )
        // Runs only if updateProfile did not throw.
        Chats.setAbout(about.value)
    }.onSuccess {
        // Pending photo edits are cleared so the next save doesn't send them again.
        newPhoto.value = null
        removePhoto.value = false
        error.value = str.saved
    }.onFailure { e ->
        error.value = friendlyError(e)
    }
    saving.value = false
}
