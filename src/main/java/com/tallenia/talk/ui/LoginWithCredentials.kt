/*
 * Signs in with the entered login and password; failures propagate to the caller.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.MutableState

import com.tallenia.talk.data.Auth

private suspend fun loginWithCredentials(login: MutableState<String>, password: MutableState<String>) { Auth.signIn(login.value, password.value) }
