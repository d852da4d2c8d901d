/*
 * Calls Auth.changePassword with the old and new password, keeping busy true meanwhile and turning
 * any failure into a friendly error text.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Auth

internal suspend fun submitPasswordChange(
    busy: MutableState<Boolean>,
    oldPass: MutableState<String>,
    pass: MutableState<String>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        Auth.changePassword(oldPass.value, pass.value)
    }.onSuccess {
        // Busy clears before onDone and then onDismiss run; on failure neither callback is called.
        busy.value = false
        onDone()
        onDismiss()
    }.onFailure { e ->
        busy.value = false
        error.value = friendlyError(e)
    }
}
