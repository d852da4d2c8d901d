/*
 * Packs the theme, dark mode, font, language, wallpapers and pinned chats into one JSON string
 * sent with "setSettings", and reads them back with "getSettings", passing each field to its
 * owner's applyRemote. push does nothing unless a Firebase user is signed in.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.data.Server
import org.json.JSONObject

/**
 * الإعدادات المتزامنة لكل مستخدم على كل أجهزته (الثيم/اللغة/المظهر/الخلفيات/المثبتة).
 */
object UserSettings {

    private fun snapshot(): String = JSONObject()
        .put("theme", AppTheme.id.name)
        .put("dark", AppTheme.darkMode.name)
        .put("font", AppTheme.font)
        .put("lang", I18n.code)
        .put("homeWallpaper", Wallpaper.home)
        .put("chatWallpapers", Wallpaper.chatsJson())
        .put("pinnedChats", PinnedChats.json())
        .toString()

    /** Push the current config up so the user's other devices pick it up. */
    fun push() {
        if (FirebaseAuth.getInstance().currentUser == null) return
        Server.launch("setSettings", "settings" to snapshot())
    }

    /** Fetch the stored config and apply it. */
    suspend fun pull(context: Context) {
        // A failed call or a reply that is not a JSON object ends pull here, leaving local
        // settings untouched.
        val raw = runCatching { Server.call("getSettings") }.getOrNull() as? JSONObject ?: return
        AppTheme.applyRemote(context, raw.optString("theme", null), raw.optString("dark", null))
        AppTheme.applyRemoteFont(context, raw.optString("font", null))
        val lang = raw.optString("lang", null)
        // Only "ar" or "en" is applied; a missing or other code keeps the current language.
        if (lang == "ar" || lang == "en") I18n.applyRemote(context, lang)
        Wallpaper.applyRemote(context, raw.optString("homeWallpaper", null), raw.optJSONObject("chatWallpapers"))
        PinnedChats.applyRemote(context, raw.optJSONArray("pinnedChats"))
    }
}
