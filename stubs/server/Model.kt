// The chat-server replacement's state objects and their JSON shapes (as data/Models.kt reads them).
package com.tallenia.talk.server

import org.json.JSONArray
import org.json.JSONObject

internal class User(val uid: String, var name: String, var username: String, val official: Boolean = false) {
    var photoUrl: String? = null
    var about: String? = null
}

/** A message as sent to clients, plus who deleted it for themselves. */
internal class Msg(val j: JSONObject) {
    val id: String = j.getString("id")
    val senderId: String = j.getString("senderId")
    val time: Long = j.getLong("time")
    val hiddenFor = HashSet<String>()
}

internal class Chat(val id: String, val isGroup: Boolean, var title: String, val created: Long,
                    val support: Boolean = false, val official: Boolean = false) {
    val members = mutableListOf<String>()   // in joining order: the first is the longest-standing
    val admins = mutableListOf<String>()
    val names = LinkedHashMap<String, String>()
    val photos = LinkedHashMap<String, String?>()
    val msgs = mutableListOf<Msg>()
    var photoUrl: String? = null
    var wallpaper: String? = null
    var pinnedId: String? = null
    val unread = HashSet<String>()
    val hidden = HashSet<String>()              // deleted for these users until the next message
    val cleared = HashMap<String, Long>()       // uid → time up to which the history is deleted for them
    val receipts = HashMap<String, LongArray>() // uid → [deliveredAt, readAt]
    val typing = HashMap<String, Long>()        // uid → when the typing state lapses
    val lastTime get() = msgs.lastOrNull()?.time ?: created

    fun sees(uid: String, m: Msg) = uid !in m.hiddenFor && m.time > (cleared[uid] ?: 0)
    fun msg(id: String) = msgs.find { it.id == id } ?: fail("not_found")
    fun receipt(uid: String) = receipts.getOrPut(uid) { LongArray(2) }
}

internal class Call(val id: String, val callerId: String, val callerName: String, val calleeId: String,
                    val calleeName: String, val video: Boolean, val createdAt: Long) {
    var status = "ringing"
    var offer: String? = null
    var answer: String? = null
    var answered = false
    var ended = false
    val cands = mapOf("caller" to JSONArray(), "callee" to JSONArray())
    val parties get() = listOf(callerId, calleeId)
    fun side(uid: String) = when (uid) { callerId -> "caller"; calleeId -> "callee"; else -> null }
}

/** One party's call-history row. */
internal class LogEntry(val call: Call, val uid: String, var status: String)

internal class Room(val id: String, val chatId: String, val video: Boolean, val starter: String) {
    val participants = LinkedHashMap<String, String>()  // uid → name
    val invites = LinkedHashSet<String>()                // invited, not joined, while the room lasts
    val signals = HashMap<String, JSONArray>()           // undelivered rtc signals per recipient
    var ended = false
}

internal fun ChatServer.isAdmin(uid: String): Boolean {
    val email = emails.entries.find { it.value.first == uid }?.key
    return admins.any { it == uid || it.equals(email, ignoreCase = true) }
}

internal fun ChatServer.userJson(u: User): JSONObject = JSONObject().put("uid", u.uid).put("name", u.name)
    .put("username", u.username).put("photoUrl", u.photoUrl).put("about", u.about)
    .put("official", u.official).put("admin", isAdmin(u.uid))

/** The chat as [uid] sees it (its own `unread`). */
internal fun chatJson(c: Chat, uid: String): JSONObject {
    val last = c.msgs.lastOrNull()
    val photos = JSONObject().also { o -> c.photos.forEach { (k, v) -> o.put(k, v) } }
    return JSONObject().put("id", c.id).put("isGroup", c.isGroup).put("title", c.title)
        .put("members", JSONArray(c.members)).put("memberNames", JSONObject(c.names))
        .put("memberPhotos", photos).put("admins", JSONArray(c.admins))
        .put("lastMessage", last?.let { preview(it.j) } ?: "").put("lastTime", c.lastTime)
        .put("unread", uid in c.unread).put("lastSenderId", last?.senderId).put("photoUrl", c.photoUrl)
        .put("pinnedMessageId", c.pinnedId).put("pinnedMessage", c.msgs.find { it.id == c.pinnedId }?.j)
        .put("official", c.official).put("support", c.support).put("wallpaper", c.wallpaper)
}

/** The group title, or the other member's name. */
internal fun chatName(c: Chat, uid: String) =
    if (c.isGroup) c.title else c.names[c.members.firstOrNull { it != uid }] ?: ""

private fun ext(url: String?, exts: String) = url != null && Regex("\\.($exts)(\\?.*)?$", RegexOption.IGNORE_CASE).containsMatchIn(url)

/** The chat-list preview in the app's format (talk/data/Chats.kt `preview`). */
internal fun preview(m: JSONObject): String {
    fun s(k: String) = m.opt(k) as? String
    val url = s("imageUrl")
    return when {
        !s("text").isNullOrEmpty() -> s("text")!!
        s("sticker") != null -> "🏷️"
        m.has("album") -> "📷 ${m.getJSONArray("album").length()} صور"
        m.has("lat") && m.has("lng") -> "📍"
        s("contactName") != null && s("contactPhone") != null -> "👤 ${s("contactName")}"
        ext(url, "m4a|mp3|aac|ogg|wav|weba|opus") -> "🎤"
        ext(url, "mp4|webm|3gp|mov") -> "🎥"
        url != null && !ext(url, "jpg|jpeg|png|webp|gif") -> "📎 ${s("fileName") ?: ""}"
        url != null -> "📷"
        else -> ""
    }
}

internal fun callJson(c: Call, sdp: Boolean): JSONObject = JSONObject().put("id", c.id)
    .put("callerId", c.callerId).put("callerName", c.callerName).put("calleeId", c.calleeId)
    .put("calleeName", c.calleeName).put("video", c.video).put("status", c.status).put("createdAt", c.createdAt)
    .apply { if (sdp) put("offer", c.offer).put("answer", c.answer) }

internal fun ChatServer.members(rm: Room): List<String> = chats[rm.chatId]?.members.orEmpty()

internal fun ChatServer.inviteJson(rm: Room): JSONObject = JSONObject().put("roomId", rm.id).put("chatId", rm.chatId)
    .put("title", chats[rm.chatId]?.title ?: "").put("callerName", users[rm.starter]?.name ?: "").put("video", rm.video)
