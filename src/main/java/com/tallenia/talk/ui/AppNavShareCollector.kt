/*
 * Goes to the "share" route for any non-blank value while signed in. The value itself is not
 * passed and nothing is cleared.
 */
package com.tallenia.talk.ui

import androidx.navigation.NavHostController
import com.tallenia.talk.data.Auth
import kotlinx.coroutines.flow.FlowCollector

class AppNavShareCollector(
    private val nav: NavHostController
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank() && Auth.uid != null) nav.navigate("share")
    }
}
