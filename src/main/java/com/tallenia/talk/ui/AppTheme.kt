/*
 * Holds the theme id, dark mode and font as Compose state, so any UI that reads them recomposes
 * when they change. init loads them from the "quickchat" preferences; until it runs, the defaults
 * TEAL, LIGHT and "default" apply. The set methods update the state, save it and push it to the
 * account. The applyRemote methods only save.
 */
package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// light/dark mode, accent colour and font, stored on device and synced to the account
object AppTheme {
    var id by mutableStateOf(AppThemeId.TEAL)
        /**
         * A private setter sends every change through the methods below, which also save it.
         */
        private set
    var darkMode by mutableStateOf(DarkMode.LIGHT)
        private set
    var font by mutableStateOf("default")
        private set

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("quickchat", Context.MODE_PRIVATE)
        // A missing key reads as "TEAL". A stored name that matches no enum value makes valueOf
        // throw, and the fallback is TEAL.
        id = runCatching { AppThemeId.valueOf(prefs.getString("theme_id", null) ?: "TEAL") }
            .getOrDefault(AppThemeId.TEAL)
        darkMode = runCatching { DarkMode.valueOf(prefs.getString("dark_mode", null) ?: "LIGHT") }
            .getOrDefault(DarkMode.LIGHT)
        font = prefs.getString("app_font", "default") ?: "default"
    }

    fun setFont(context: Context, key: String) {
        font = key
        // apply() saves in the background, and the state has already changed before it.
        context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit()
            .putString("app_font", key).apply()
        UserSettings.push()
    }

    fun setId(context: Context, newId: AppThemeId) {
        id = newId
        context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit()
            .putString("theme_id", newId.name).apply()
        UserSettings.push()
    }

    fun setDark(context: Context, mode: DarkMode) {
        darkMode = mode
        context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit()
            .putString("dark_mode", mode.name).apply()
        UserSettings.push()
    }

    // apply settings pulled from the account, without pushing them back
    fun applyRemote(context: Context, themeId: String?, dark: String?) {
        // An empty or unknown name is ignored and the current value stays. init falls back to the
        // default instead.
        if (!themeId.isNullOrEmpty()) {
            runCatching { AppThemeId.valueOf(themeId) }.getOrNull()?.let {
                id = it
                context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit().putString("theme_id", it.name).apply()
            }
        }
        if (!dark.isNullOrEmpty()) {
            runCatching { DarkMode.valueOf(dark) }.getOrNull()?.let {
                darkMode = it
                context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit().putString("dark_mode", it.name).apply()
            }
        }
    }

    fun applyRemoteFont(context: Context, fontKey: String?) {
        if (!fontKey.isNullOrEmpty()) {
            // Any non-empty key is accepted without checking it against a known font list.
            font = fontKey
            context.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit()
                .putString("app_font", fontKey).apply()
        }
    }
}
