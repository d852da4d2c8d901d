/*
 * Opens "user/<id>" for a non-blank profile id once signed in, then clears pendingProfile. A null
 * or blank id, or a missing uid, leaves it unchanged.
 */
package com.tallenia.talk.ui

import androidx.navigation.NavHostController
import com.tallenia.talk.data.Auth
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class AppNavProfileCollector(
    private val nav: NavHostController,
    private val pendingProfile: MutableStateFlow<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank() && Auth.uid != null) { nav.navigate("user/$value"); pendingProfile.value = null }
    }
}
