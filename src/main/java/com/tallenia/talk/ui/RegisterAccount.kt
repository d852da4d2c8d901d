/*
 * Registers an account from the entered fields, first clearing any old error and info, and shows a
 * verification toast when an email was given.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Auth

private suspend fun registerAccount(context: Context, t: Str, onDone: (Boolean) -> Unit, busy: MutableState<Boolean>, error: MutableState<String?>, info: MutableState<String?>, name: MutableState<String>, username: MutableState<String>, email: MutableState<String>, password: MutableState<String>) {
    busy.value = true
    error.value = null
    info.value = null
    try {
        // The toast shows only for a non-blank email; onDone then gets Auth.hasProfile(), read
        // after register returns.
        Auth.register(name.value, username.value, email.value, password.value); if (email.value.isNotBlank()) Toast.makeText(context, t.verifyEmailSent, Toast.LENGTH_LONG).show(); onDone(Auth.hasProfile())
    } catch (e: Exception) { error.value = friendlyError(e) }
    finally { busy.value = false }
}
