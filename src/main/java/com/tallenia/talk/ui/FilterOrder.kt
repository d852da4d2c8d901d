package com.tallenia.talk.ui

import android.content.Context

import org.json.JSONArray

/**
 * The persisted order of the chat list filter keys.
 *
 * Stored locally in [SharedPreferences]; not synced across devices.
 */
object FilterOrder {
    private const val PREFS = "quickchat"
    private const val KEY = "filter_order"

    /**
     * A missing key and a broken value both give an empty list, so callers cannot tell them apart.
     */
    fun load(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // A broken value loads as an empty list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    /**
     * This replaces the whole stored order. apply() writes in the background, but a load right
     * after still sees the new value.
     */
    fun save(ctx: Context, keys: List<String>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, JSONArray(keys).toString()).apply()
    }
}
