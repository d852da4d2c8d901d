// The chat-server replacement's account, profile, chat and group ops (as data/Auth.kt and data/Chats.kt call them).
package com.tallenia.talk.server

import org.json.JSONArray
import org.json.JSONObject

private val USERNAME = Regex("^[a-z0-9_.]{3,20}$")

/** Trim, strip one leading `@`, lower-case (talk/data/Auth.kt `normalizeUsername`). */
internal fun normalize(u: String) = u.trim().removePrefix("@").lowercase()

internal fun ChatServer.chatOf(r: Req): Chat = chats[r.str("chatId")]?.takeIf { r.me in it.members } ?: fail("not_found")

internal fun ChatServer.groupOf(r: Req, admin: Boolean = false): Chat = chatOf(r).also {
    if (!it.isGroup) fail("bad_request")
    if (admin && r.me !in it.admins) fail("forbidden")
}

internal fun ChatServer.addMembers(c: Chat, uids: List<String>) {
    for (u in uids) if (u !in c.members) { c.members += u; c.names[u] = users[u]?.name ?: ""; c.photos[u] = users[u]?.photoUrl }
}

/** The direct chat of [a] and [b] (id `min_max`), created when missing. */
internal fun ChatServer.direct(a: String, b: String): Chat = chats.getOrPut(minOf(a, b) + "_" + maxOf(a, b)) {
    Chat(minOf(a, b) + "_" + maxOf(a, b), false, "", now(), support = ChatServer.SUPPORT in listOf(a, b),
        official = ChatServer.OFFICIAL in listOf(a, b)).also { addMembers(it, listOf(a, b)) }
}

/** Removes [uid] from a group; the longest-standing member takes over as admin; an empty group goes. */
internal fun ChatServer.leave(c: Chat, uid: String) {
    c.members -= uid; c.admins -= uid; c.names -= uid; c.photos -= uid
    if (c.members.isEmpty()) chats.remove(c.id) else if (c.admins.isEmpty()) c.admins += c.members[0]
    chatChanged(c, c.members + uid)
}

/** A profile's name or photo changed: every chat holding it shows the new ones. */
private fun ChatServer.profileChanged(u: User) {
    refresh("user:${u.uid}", null)
    val touched = chats.values.filter { u.uid in it.members }
    for (c in touched) { c.names[u.uid] = u.name; c.photos[u.uid] = u.photoUrl; refresh("chat:${c.id}", c.members) }
    refresh("me:chats", touched.flatMap { it.members }.toSet())
}

private fun <T> MutableMap<String, MutableSet<T>>.toggle(uid: String, item: T, on: Boolean) =
    getOrPut(uid) { LinkedHashSet() }.let { if (on) it += item else it -= item }

internal fun ChatServer.accountOps() {
    op("me") { r -> users[r.me]?.let { userJson(it) } }
    op("createProfile") { r ->
        val name = r.str("name").trim().ifEmpty { fail("bad_request") }
        val username = normalize(r.str("username"))
        if (!USERNAME.matches(username)) fail("invalid_username")
        if (users.values.any { it.username == username && it.uid != r.me }) fail("username_taken")
        val u = users.getOrPut(r.me) { User(r.me, name, username) }
        u.name = name; u.username = username; u.photoUrl = r.optStr("photoUrl")
        profileChanged(u); null
    }
    op("updateProfile") { r ->
        val u = users.getValue(r.me)
        u.name = r.str("name").trim().ifEmpty { fail("bad_request") }
        if (r.j.has("photoUrl")) u.photoUrl = r.optStr("photoUrl")
        profileChanged(u); null
    }
    op("setAbout") { r -> users.getValue(r.me).about = r.str("about").trim().take(160); refresh("user:${r.me}", null); null }
    op("userProfile") { r -> users[r.str("target")]?.let { userJson(it) } }
    op("userByUsername") { r -> normalize(r.str("username")).let { n -> users.values.find { it.username == n } }?.let { userJson(it) } }
    op("searchUsers") { r ->
        val q = normalize(r.str("query"))
        JSONArray(if (q.isEmpty()) emptyList() else users.values.filter {
            it.uid != r.me && it.uid != ChatServer.SUPPORT && it.uid != ChatServer.OFFICIAL &&
                (it.username.startsWith(q) || it.name.lowercase().contains(q))
        }.take(50).map { userJson(it) })
    }
    op("setBlocked") { r -> blocked.toggle(r.me, r.str("target"), r.bool("block")); refresh("me:blocked", listOf(r.me)); null }
    op("report") { r ->
        reports += JSONObject().put("from", r.me).put("chatId", r.str("chatId")).put("targetUid", r.str("targetUid"))
            .put("reason", r.str("reason").trim().take(1000)).put("time", now())
        null
    }
    op("deleteAccount") { r ->
        val me = r.me
        chats.values.filter { it.isGroup && me in it.members }.forEach { leave(it, me) }
        users.remove(me); settings.remove(me); blocked.remove(me); muted.remove(me)
        tokens.values.removeAll { it == me }; emails.values.removeAll { it.first == me }; callLog.removeAll { it.uid == me }
        refresh("user:$me", null); null
    }
    op("addPushToken") { r -> tokens[r.str("token")] = r.me; null }
    op("removePushToken") { r -> r.str("token").let { if (tokens[it] == r.me) tokens.remove(it) }; null }
    op("getSettings") { r -> settings[r.me] }
    op("setSettings") { r -> settings[r.me] = runCatching { JSONObject(r.str("settings")) }.getOrElse { fail("bad_request") }; null }
}

internal fun ChatServer.chatOps() {
    op("openDirect") { r ->
        val other = r.str("otherUid")
        if (other == r.me || other !in users) fail("not_found")
        val fresh = (minOf(r.me, other) + "_" + maxOf(r.me, other)) !in chats
        val c = direct(r.me, other)
        c.hidden -= r.me
        chatChanged(c, if (fresh) c.members else listOf(r.me)); c.id
    }
    op("openSupport") { r ->
        val c = direct(r.me, ChatServer.SUPPORT)
        c.hidden -= r.me
        chatChanged(c, listOf(r.me)); JSONObject().put("chatId", c.id)
    }
    op("createGroup") { r ->
        val title = r.str("title").trim().ifEmpty { fail("bad_request") }
        val others = r.list("members").distinct() - r.me
        if (others.any { it !in users }) fail("not_found")
        val c = Chat("g" + hex(), true, title, now())
        chats[c.id] = c
        addMembers(c, listOf(r.me) + others); c.admins += r.me
        chatChanged(c); c.id
    }
    op("search") { r ->
        val q = r.str("query").trim().ifEmpty { fail("bad_request") }
        val hits = chats.values.filter { r.me in it.members }.flatMap { c ->
            c.msgs.filter { c.sees(r.me, it) && (it.j.opt("text") as? String)?.contains(q, true) == true }.map { c to it }
        }
        JSONArray(hits.sortedByDescending { it.second.time }.take(100).map { (c, m) ->
            JSONObject().put("chatId", c.id).put("chatName", chatName(c, r.me)).put("isGroup", c.isGroup)
                .put("text", m.j.getString("text")).put("time", m.time).put("senderName", m.j.optString("senderName"))
        })
    }
    op("chatMedia") { r ->
        val c = chatOf(r)
        JSONArray(c.msgs.filter { c.sees(r.me, it) }.flatMap { m ->
            val album = (m.j.opt("album") as? JSONArray)?.strs().orEmpty()
            listOfNotNull(m.j.takeIf { it.has("imageUrl") }) + album.mapIndexed { i, url ->
                JSONObject(m.j.toString()).put("id", "${m.id}#$i").put("imageUrl", url).apply { remove("album") }
            }
        })
    }
    op("setChatMuted") { r -> muted.toggle(r.me, chatOf(r).id, r.bool("muted")); refresh("me:muted", listOf(r.me)); null }
    op("setChatTone") { r -> tones[r.me to chatOf(r).id] = r.bool("hasTone"); null }
    op("typing") { r -> setTyping(chatOf(r), r.me, r.bool("typing")); null }
    op("markRead") { r ->
        val c = chatOf(r)
        val t = now()
        c.unread -= r.me
        c.receipt(r.me).let { it[0] = maxOf(it[0], t); it[1] = t }
        chatChanged(c, listOf(r.me)); refresh("receipts:${c.id}", c.members); null
    }
    op("markUnread") { r -> val c = chatOf(r); c.unread += r.me; chatChanged(c, listOf(r.me)); null }
    op("markDelivered") { r ->
        val c = chatOf(r)
        c.receipt(r.me).let { it[0] = maxOf(it[0], now()) }
        refresh("receipts:${c.id}", c.members); null
    }
    op("deleteChat") { r ->
        val c = chatOf(r)
        c.hidden += r.me; c.cleared[r.me] = now(); c.unread -= r.me
        chatChanged(c, listOf(r.me)); refresh("messages:${c.id}", listOf(r.me)); null
    }
    op("setChatWallpaper") { r ->
        val c = chatOf(r)
        if (!r.j.has("wallpaper")) fail("bad_request")
        c.wallpaper = r.optStr("wallpaper"); chatChanged(c); null
    }
    op("pinMessage") { r -> val c = chatOf(r); c.pinnedId = c.msg(r.str("messageId")).id; chatChanged(c); null }
    op("unpinMessage") { r -> val c = chatOf(r); c.pinnedId = null; chatChanged(c); null }

    op("renameGroup") { r -> val c = groupOf(r); c.title = r.str("title").trim().ifEmpty { fail("bad_request") }; chatChanged(c); null }
    op("setGroupPhoto") { r ->
        val c = groupOf(r)
        if (!r.j.has("photoUrl")) fail("bad_request")
        c.photoUrl = r.optStr("photoUrl"); chatChanged(c); null
    }
    op("addGroupMembers") { r ->
        val c = groupOf(r, admin = true)
        val add = r.list("members")
        if (add.any { it !in users }) fail("not_found")
        val new = add.filter { it !in c.members }
        addMembers(c, add); new.forEach { event(c, "added", it) }; chatChanged(c); null
    }
    op("removeGroupMember") { r ->
        val c = groupOf(r, admin = true)
        val t = r.str("target").takeIf { it in c.members } ?: fail("not_found")
        event(c, "removed", t); leave(c, t); null
    }
    op("setGroupAdmin") { r ->
        val c = groupOf(r, admin = true)
        val t = r.str("target").takeIf { it in c.members } ?: fail("not_found")
        c.admins -= t
        if (r.bool("admin")) c.admins += t
        chatChanged(c); null
    }
    op("leaveGroup") { r -> val c = groupOf(r); event(c, "left", r.me); leave(c, r.me); null }
}
