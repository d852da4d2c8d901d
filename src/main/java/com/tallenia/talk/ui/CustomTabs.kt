package com.tallenia.talk.ui

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-defined tabs of the chats list — each tab id maps to a set of
 * chosen ids, persisted locally.
 *
 * Stored as one JSON object in [SharedPreferences]:
 * ```json
 * { "tab-id": ["chat-id", …], … }
 * ```
 * A missing or broken value loads as an empty map.
 */
object CustomTabs {
    private const val PREFS = "quickchat"
    private const val KEY = "custom_tabs"

    fun load(ctx: Context): Map<String, Set<String>> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            // Tab order follows the JSON key iteration. A single non-array value or bad entry
            // fails the whole load and yields an empty map.
            obj.keys().asSequence().associateWith { id ->
                val arr = obj.getJSONArray(id)
                (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
        }.getOrDefault(emptyMap())
    }

    fun save(ctx: Context, tabs: Map<String, Set<String>>) {
        val obj = JSONObject()
        for ((id, members) in tabs) {
            // Sets become JSON arrays here and load turns them back into sets, so stored
            // duplicates cannot occur.
            obj.put(id, JSONArray(members.toList()))
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, obj.toString()).apply()
    }
}
