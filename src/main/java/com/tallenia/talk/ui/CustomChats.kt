package com.tallenia.talk.ui

import android.content.Context

/**
 * The chat ids the user added by hand. Persisted locally in
 * [SharedPreferences]; not synced across devices.
 */
object CustomChats {
    private const val PREFS = "quickchat"
    private const val KEY = "custom_chats"

    /**
     * getStringSet's returned set must not be modified, so toSet() gives callers a separate copy.
     */
    fun load(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())!!.toSet()

    fun save(ctx: Context, ids: Set<String>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, ids).apply()
    }
}
