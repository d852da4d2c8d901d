/*
 * Submits the entered name and username as a new profile, tracking busy and error state.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Auth

private suspend fun createProfileAndFinish(onDone: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, name: MutableState<String>, username: MutableState<String>) {
    busy.value = true
    error.value = null
    try {
        // onDone runs only if createProfile returns without throwing.
        Auth.createProfile(name.value, username.value); onDone()
    } catch (e: Exception) { error.value = friendlyError(e) }
    finally { busy.value = false }
}
