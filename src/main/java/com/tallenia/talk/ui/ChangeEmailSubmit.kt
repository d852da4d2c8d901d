/*
 * Calls Auth.changeEmail with the entered password and new address, keeping busy true meanwhile
 * and turning any failure into a friendly error text.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Auth

internal suspend fun submitEmailChange(
    busy: MutableState<Boolean>,
    pass: MutableState<String>,
    email: MutableState<String>,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        Auth.changeEmail(pass.value, email.value)
    }.onSuccess {
        // On success, busy clears before onSent and then onDismiss run, and error is left
        // untouched.
        busy.value = false
        onSent()
        onDismiss()
    }.onFailure { e ->
        busy.value = false
        error.value = friendlyError(e)
    }
}
