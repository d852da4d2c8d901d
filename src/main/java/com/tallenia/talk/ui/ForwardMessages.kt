package com.tallenia.talk.ui

import android.content.Context

import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/** Forwards [m] to every chat in [targets], then reports a single result toast. */
internal suspend fun forwardMessages(targets: List<String>, t: Str, m: Message, context: Context) {
    var failed = false
    // One failing target doesn't stop the others; any failure makes the single toast the generic
    // error.
    for (target in targets) try { Chats.forwardMessage(target, m) } catch (e: Throwable) { failed = true }
    toast(context, if (failed) t.errGeneric else t.forwarded)
}
