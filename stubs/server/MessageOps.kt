// The chat-server replacement's message ops and typing (as data/Chats.kt calls them).
package com.tallenia.talk.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

private val STORED = Regex("^/files/([0-9a-f]{20}\\.[a-z0-9]{1,8})$")
private val STRING_KEYS = listOf("imageUrl", "sticker", "fileName", "contactName", "contactPhone", "replyToId", "replyToName", "font")

/** Posts [j] (content keys) from [from] into [c]: message, chat state, pushes and notifications. */
internal fun ChatServer.post(c: Chat, from: String, j: JSONObject, notifier: String = from) {
    val m = stamp(j, from)
    c.msgs += m
    c.unread.clear(); c.unread += c.members - from
    c.hidden.clear()
    emitMsg(c, "add", m)
    chatChanged(c)
    for (u in c.members) if (u != notifier && c.id !in muted[u].orEmpty())
        notify(u, "type" to "message", "chatId" to c.id, "title" to chatName(c, u), "body" to preview(j))
}

/** A group event (`system`: added, removed or left) about member [uid], whose name it carries; no notification. */
internal fun ChatServer.event(c: Chat, kind: String, uid: String) {
    val m = stamp(JSONObject().put("system", kind), uid)
    c.msgs += m
    emitMsg(c, "add", m)
}

/** [j] as a new message from [from]: id, sender, time and the view-once flags. */
private fun ChatServer.stamp(j: JSONObject, from: String) = Msg(j.put("id", "m" + hex()).put("senderId", from)
    .put("senderName", users[from]?.name ?: "").put("time", now()).put("viewOnce", j.optBoolean("viewOnce")).put("viewed", false))

/** `messages:` add/update to the members who see [m]. */
private fun ChatServer.emitMsg(c: Chat, key: String, m: Msg) = emit("messages:${c.id}", key, m.j, c.members.filter { c.sees(it, m) })

/** Typing state; `typing:` adds go to the other members; a `true` lapses after 10 s without renewal. */
internal fun ChatServer.setTyping(c: Chat, uid: String, on: Boolean) {
    if (on) c.typing[uid] = System.currentTimeMillis() + 10_000 else c.typing.remove(uid)
    val add = JSONObject().put("uid", uid).put("name", users[uid]?.name ?: "").put("typing", on)
    emit("typing:${c.id}", "add", add, c.members - uid)
    if (on) timer.schedule(Runnable {
        synchronized(this) { if ((c.typing[uid] ?: Long.MAX_VALUE) <= System.currentTimeMillis()) setTyping(c, uid, false) }
    }, 10_050, TimeUnit.MILLISECONDS)
}

internal fun ChatServer.messageOps() {
    op("send") { r ->
        val c = chatOf(r)
        if (c.official && !isAdmin(r.me)) fail("forbidden")
        val j = JSONObject()
        r.optStr("text")?.trim()?.take(4000)?.takeIf { it.isNotEmpty() }?.let { j.put("text", it) }
        r.optStr("replyToText")?.let { j.put("replyToText", it.take(200)) }
        for (k in STRING_KEYS) r.optStr(k)?.let { j.put(k, it) }
        // The stored upload's size, which the app shows under a file.
        STORED.find(j.optString("imageUrl"))?.let { File(filesDir, it.groupValues[1]) }?.takeIf { it.isFile }?.let { j.put("size", it.length()) }
        for (k in listOf("lat", "lng")) (r.j.opt(k) as? Number)?.let { j.put(k, it.toDouble()) }
        for (k in listOf("album", "mentions")) (r.j.opt(k) as? JSONArray)?.strs()?.takeIf { it.isNotEmpty() }?.let { j.put(k, JSONArray(it)) }
        if (r.j.optBoolean("viewOnce")) j.put("viewOnce", true)
        val content = listOf("text", "imageUrl", "album", "sticker").any { j.has(it) } ||
            (j.has("lat") && j.has("lng")) || (j.has("contactName") && j.has("contactPhone"))
        if (!content) fail("bad_request")
        post(c, r.me, j); null
    }
    op("editMessage") { r ->
        val c = chatOf(r)
        val m = c.msg(r.str("messageId"))
        if (m.senderId != r.me) fail("forbidden")
        m.j.put("text", r.str("text").trim().take(4000).ifEmpty { fail("bad_request") }).put("editedAt", now())
        emitMsg(c, "update", m)
        if (m === c.msgs.last()) chatChanged(c)
        null
    }
    op("deleteMessage") { r ->
        val c = chatOf(r)
        val m = c.msg(r.str("messageId"))
        if (m.senderId != r.me && !(c.isGroup && r.me in c.admins)) fail("forbidden")
        val changed = m === c.msgs.last() || m.id == c.pinnedId
        c.msgs -= m
        if (m.id == c.pinnedId) c.pinnedId = null
        emit("messages:${c.id}", "remove", m.id, c.members)
        if (changed) chatChanged(c)
        null
    }
    op("deleteMessageForMe") { r ->
        val c = chatOf(r)
        val m = c.msg(r.str("messageId"))
        m.hiddenFor += r.me
        emit("messages:${c.id}", "remove", m.id, listOf(r.me)); null
    }
    op("setReaction") { r ->
        val c = chatOf(r)
        val m = c.msg(r.str("messageId"))
        val emoji = r.str("emoji")
        val old = m.j.optJSONObject("reactions") ?: JSONObject()
        val prev = old.keys().asSequence().firstOrNull { r.me in old.getJSONArray(it).strs() }
        val out = JSONObject()
        for (k in old.keys()) (old.getJSONArray(k).strs() - r.me).takeIf { it.isNotEmpty() }?.let { out.put(k, JSONArray(it)) }
        if (emoji.isNotEmpty() && emoji != prev) out.put(emoji, JSONArray(out.optJSONArray(emoji)?.strs().orEmpty() + r.me))
        m.j.put("reactions", out)
        emitMsg(c, "update", m); null
    }
    op("markViewed") { r ->
        val c = chatOf(r)
        val m = c.msg(r.str("messageId"))
        m.j.put("viewed", true)
        emitMsg(c, "update", m); null
    }
    op("officialBroadcast") { r ->
        if (!isAdmin(r.me)) fail("forbidden")
        val text = r.optStr("text")?.trim()?.takeIf { it.isNotEmpty() }
        val image = r.optStr("imageUrl")
        if (text == null && image == null) fail("bad_request")
        for (u in users.keys.toList() - ChatServer.SUPPORT - ChatServer.OFFICIAL)
            post(direct(u, ChatServer.OFFICIAL), ChatServer.OFFICIAL, JSONObject().put("text", text).put("imageUrl", image), notifier = r.me)
        null
    }
}
