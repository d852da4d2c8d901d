/*
 * Turns server JSON into the app's model objects: users, chats, call log entries, messages and
 * calls. The small helpers at the top handle JSON null and missing keys, and every mapper builds
 * on them. toChat calls toMessage for the pinned message. Every image or photo string passes
 * through Server.resolve before it is stored.
 */
package com.tallenia.talk.data

import org.json.JSONArray
import org.json.JSONObject

/* ---- JSON helpers ---- */
fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * Drops elements that are not JSON objects, including nulls, so the list can be shorter than the
 * array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
/**
 * Null entries are dropped and other values are coerced by optString, so [1, null, "a"] gives
 * ["1", "a"].
 */
fun JSONArray.strings(): List<String> =
    (0 until length()).map { if (isNull(it)) null else optString(it) }.filterNotNull()

/**
 * Missing plain fields default to "" or false; only photoUrl and about can be null.
 */
fun JSONObject.toUser() = AppUser(
    uid = optString("uid"),
    name = optString("name"),
    username = optString("username"),
    photoUrl = Server.resolve(str("photoUrl")),
    about = str("about"),
    official = optBoolean("official"),
    admin = optBoolean("admin")
)

/**
 * memberNames keeps every key, while memberPhotos drops keys whose value is null or for which
 * Server.resolve returns null.
 */
fun JSONObject.toChat() = Chat(
    id = optString("id"),
    isGroup = optBoolean("isGroup"),
    title = optString("title"),
    members = optJSONArray("members")?.strings() ?: emptyList(),
    memberNames = (optJSONObject("memberNames") ?: JSONObject())
        .let { o -> o.keys().asSequence().associateWith { o.optString(it) } },
    memberPhotos = (optJSONObject("memberPhotos") ?: JSONObject())
        .let { o -> o.keys().asSequence().mapNotNull { k -> Server.resolve(o.str(k))?.let { k to it } }.toMap() },
    admins = optJSONArray("admins")?.strings() ?: emptyList(),
    lastMessage = optString("lastMessage"),
    lastTime = optLong("lastTime"),
    unread = optBoolean("unread"),
    lastSenderId = str("lastSenderId"),
    photoUrl = Server.resolve(str("photoUrl")),
    pinnedMessageId = str("pinnedMessageId"),
    pinnedMessage = optJSONObject("pinnedMessage")?.toMessage(),
    official = optBoolean("official"),
    support = optBoolean("support"),
    wallpaper = str("wallpaper")
)

fun JSONObject.toCallLog() = CallLogEntry(
    id = optString("id"),
    peerId = optString("peerId"),
    peerName = optString("peerName"),
    outgoing = optBoolean("outgoing"),
    video = optBoolean("video"),
    status = optString("status"),
    createdAt = optLong("createdAt")
)

fun JSONObject.toMessage(): Message {
    // Entries that resolve to null are dropped, and an empty result becomes null, so album is
    // never an empty list.
    val album = optJSONArray("album")?.strings()
        ?.mapNotNull { Server.resolve(it) }?.takeIf { it.isNotEmpty() }
    // A missing object gives null, but an empty object gives an empty map.
    val reactions = optJSONObject("reactions")?.let { r ->
        r.keys().asSequence().associateWith { r.optJSONArray(it)?.strings() ?: emptyList() }
    }
    return Message(
        id = optString("id"),
        senderId = optString("senderId"),
        senderName = optString("senderName"),
        text = str("text"),
        imageUrl = Server.resolve(str("imageUrl")),
        fileName = str("fileName"),
        size = if (isNull("size")) null else optLong("size"),
        lat = if (isNull("lat")) null else optDouble("lat"),
        lng = if (isNull("lng")) null else optDouble("lng"),
        contactName = str("contactName"),
        contactPhone = str("contactPhone"),
        replyToName = str("replyToName"),
        replyToText = str("replyToText"),
        album = album,
        editedAt = if (isNull("editedAt")) null else optLong("editedAt"),
        reactions = reactions,
        replyToId = str("replyToId"),
        font = str("font"),
        viewOnce = optBoolean("viewOnce"),
        viewed = optBoolean("viewed"),
        mentions = optJSONArray("mentions")?.strings()?.takeIf { it.isNotEmpty() },
        sticker = str("sticker"),
        system = str("system"),
        time = optLong("time")
    )
}

/**
 * Missing keys default to "", false or 0, never null.
 */
fun JSONObject.toCall() = CallInfo(
    id = optString("id"),
    callerId = optString("callerId"),
    callerName = optString("callerName"),
    calleeId = optString("calleeId"),
    calleeName = optString("calleeName"),
    video = optBoolean("video"),
    status = optString("status"),
    createdAt = optLong("createdAt")
)
