/*
 * Holds the home wallpaper id and per-conversation wallpaper ids in Compose state, loaded from
 * shared preferences by init and stored there as a plain string plus a JSON object string. Local
 * edits through setHome and setChat save and then call UserSettings.push, while applyRemote saves
 * incoming values without pushing.
 */
package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Home and per-conversation wallpaper preferences, persisted and synced like other settings. */
object Wallpaper {
    private const val PREFS = "quickchat"
    private const val KEY_HOME = "wp_home"
    private const val KEY_CHATS = "wp_chats"
    /**
     * Observable state, so screens reading it redraw when it changes.
     */
    var home: String by mutableStateOf("default"); private set
    private val perChat = mutableStateMapOf<String, String>()

    fun chatOf(chatId: String): String = perChat[chatId] ?: "default"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(c: Context) {
        val p = prefs(c)
        home = p.getString(KEY_HOME, "default") ?: "default"
        perChat.clear()
        // Unparseable stored JSON is swallowed, leaving the map empty.
        runCatching {
            val o = org.json.JSONObject(p.getString(KEY_CHATS, "{}") ?: "{}")
            for (k in o.keys()) perChat[k] = o.optString(k)
        }
    }

    fun chatsJson(): org.json.JSONObject = org.json.JSONObject().also { o -> perChat.forEach { (k, v) -> o.put(k, v) } }

    fun setHome(c: Context, id: String) { home = id; prefs(c).edit().putString(KEY_HOME, id).apply(); UserSettings.push() }
    fun setChat(c: Context, chatId: String, id: String) {
        // Choosing default deletes the entry, so the map holds only overrides.
        if (id == "default") perChat.remove(chatId) else perChat[chatId] = id
        prefs(c).edit().putString(KEY_CHATS, chatsJson().toString()).apply(); UserSettings.push()
    }
    fun applyRemote(c: Context, homeId: String?, chats: org.json.JSONObject?) {
        if (!homeId.isNullOrEmpty()) { home = homeId; prefs(c).edit().putString(KEY_HOME, homeId).apply() }
        if (chats != null) {
            // Replaces the whole map, so chats missing from the remote object lose their override.
            perChat.clear(); for (k in chats.keys()) perChat[k] = chats.optString(k)
            prefs(c).edit().putString(KEY_CHATS, chats.toString()).apply()
        }
    }
}
