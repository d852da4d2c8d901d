package com.tallenia.talk.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Locale

/**
 * UI language (en / ar). Defaults to the device locale; it can be set
 * explicitly and survives restarts. Reading [current] from a
 * composable recomposes on change, so the whole UI updates on toggle.
 */
object I18n {
    private const val PREFS = "quickchat"
    private const val KEY = "lang"

    /**
     * Compose state makes readers recompose on change, and only this object can assign it.
     */
    var code: String by mutableStateOf(deviceDefault())
        private set

    /** Load the persisted/device-default language (call once at start). */
    fun init(context: Context) {
        code = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: deviceDefault()
    }

    fun set(context: Context, lang: String) {
        code = lang
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, lang).apply()
        // Only local changes are pushed. applyRemote skips this so a value from the backup is not
        // sent back.
        UserSettings.push()
    }

    /** Apply a language received from the backup without pushing it
     *  back. */
    fun applyRemote(context: Context, lang: String) {
        code = lang
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, lang).apply()
    }

    private fun deviceDefault(): String =
        if (Locale.getDefault().language == "ar") "ar" else "en"

    /**
     * Any code other than "en" maps to Arabic, so an unknown stored value shows Arabic,
     * right-to-left.
     */
    val current: Str get() = if (code == "en") Str.EN else Str.AR
    val isRtl: Boolean get() = code != "en"
}
