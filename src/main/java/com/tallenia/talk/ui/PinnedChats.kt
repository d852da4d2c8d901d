package com.tallenia.talk.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONArray

/** Закреплённые диалоги: максимум [MAX_PINNED] штук. Хранятся локально и при
 *  изменении отправляются вместе с настройками через UserSettings.push(). */
object PinnedChats {

    const val MAX_PINNED = 5
    private const val KEY = "pinned_chats"
    private const val PREFS = "quickchat"
    private val ids: SnapshotStateList<String> = mutableStateListOf()

    fun isPinned(chatId: String): Boolean = ids.contains(chatId)
    fun all(): List<String> = ids.toList()

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Поднимает список из локального хранилища. */
    fun init(context: Context) {
        ids.clear()
        // Corrupt stored JSON is swallowed; the list stays empty or keeps entries read before the
        // failure.
        runCatching {
            val arr = JSONArray(prefs(context).getString(KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) ids.add(arr.optString(i))
        }
    }

    /** JSON-массив закреплённых. */
    fun json(): JSONArray = JSONArray().apply { for (id in ids) put(id) }

    private fun save(context: Context) {
        // Writes locally, then pushes settings so the server copy follows.
        prefs(context).edit().putString(KEY, json().toString()).apply()
        UserSettings.push()
    }

    /** Переключает закреп. Возвращает false, если лимит [MAX_PINNED] уже исчерпан и
     *  добавить нельзя (открепление всегда проходит). */
    fun toggle(context: Context, chatId: String): Boolean {
        if (ids.contains(chatId)) { ids.remove(chatId); save(context) ; return true }
        // At the limit nothing is added or saved; unpinning above is never blocked.
        if (ids.size >= MAX_PINNED) return false
        ids.add(0, chatId) // свежезакреплённый — наверх
        save(context)
        return true
    }

    /** Применяет список закреплённых, пришедший с сервера (приоритет над локальным). */
    fun applyRemote(context: Context, arr: JSONArray?) {
        // Null keeps local state. Otherwise the remote list replaces it as-is, with no MAX_PINNED
        // cap, no duplicate check, and no push(), unlike save().
        if (arr == null) return
        ids.clear()
        for (i in 0 until arr.length()) ids.add(arr.optString(i))
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }
}
