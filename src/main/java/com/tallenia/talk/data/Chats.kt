/*
 * Turns a server's calls and subscriptions into chat operations. Live reads return Flows built
 * from Server.subscribe topics. Writes go either through suspending Server.call, where the caller
 * waits, or through Server.launch from non-suspending functions, where the caller does not wait.
 * Every kind of outgoing message uses the one "send" call, with argument pairs built from text,
 * reply fields, media URLs or coordinates. Media is uploaded with Server.upload before the call
 * that references it. The only shared state is cachedName, which myName fills and which clearCache
 * and updateProfile clear.
 */
package com.tallenia.talk.data

import android.net.Uri
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import org.json.JSONArray
import org.json.JSONObject

/**
 * الدردشات: قراءة حيّة عبر اشتراكات الخادم وكتابة عبر استدعاءاته.
 */
object Chats {
    // الاسم المعروض للمستخدم — يُحفظ هنا بعد قراءته عبر "me"
    private var cachedName: String? = null
    /**
     * Returns the cached name if there is one. Otherwise it asks "me" for the name. A missing key
     * or a non-object result gives an empty string, and that empty string is cached too, so later
     * calls return it until the cache is cleared.
     */
    suspend fun myName(): String {
        cachedName?.let { return it }
        val n = ((Server.call("me") as? JSONObject)?.optString("name") ?: "")
        cachedName = n
        return n
    }
    fun clearCache() { cachedName = null }

    /**
     * Each live read subscribes to its own topic keyed by the id, for example "user:" plus the
     * uid. A wrapper class maps the raw frames into the typed value.
     */
    fun profile(uid: String): Flow<AppUser?> = ProfileUserFlow(Server.subscribe("user:$uid"))
    fun blocked(): Flow<Set<String>> = BlockedMapFlow(Server.subscribe("me:blocked"))
    fun mutedChats(): Flow<Set<String>> = MutedChatsMapFlow(Server.subscribe("me:muted"))
    suspend fun setChatMuted(chatId: String, muted: Boolean) { Server.call("setChatMuted", "chatId" to chatId, "muted" to muted) }
    /**
     * Not a suspend function, so it uses Server.launch and returns without waiting for the server.
     */
    fun setTyping(chatId: String, isTyping: Boolean) { Server.launch("typing", "chatId" to chatId, "typing" to isTyping) }
    fun typing(chatId: String): Flow<String?> = TypingFlow(Server.subscribe("typing:$chatId"))

    suspend fun searchUsers(query: String): List<AppUser> {
        // The normalized form is only checked for emptiness. When normalization leaves nothing, no
        // call is made. Otherwise the raw, un-normalized query is sent.
        if (Auth.normalizeUsername(query).isEmpty()) return emptyList()
        // A result that is not a JSONArray becomes an empty list through orEmpty.
        return (Server.call("searchUsers", "query" to query) as? JSONArray)?.objects().orEmpty().map { it.toUser() }
    }

    suspend fun userByUsername(username: String): AppUser? =
        (Server.call("userByUsername", "username" to username) as? JSONObject)?.toUser()

    /** بحث في الرسائل عن نص معيّن. كل نتيجة تحمل معرّف محادثتها. */
    suspend fun search(query: String): List<SearchHit> {
        // The trimmed query, not the raw one, is sent to the server.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return (Server.call("search", "query" to q) as? JSONArray)?.objects().orEmpty().map {
            // optString returns "" for a missing key, and ifEmpty turns an empty senderName into
            // null.
            SearchHit(it.optString("chatId"), it.optString("chatName"), it.optBoolean("isGroup"),
                it.optString("text"), it.optLong("time"), it.optString("senderName").ifEmpty { null })
        }
    }

    // ---- قراءة (حيّة) ----
    fun myChats(): Flow<List<Chat>> = MyChatsMapFlow(Server.subscribe("me:chats"))
    fun chat(chatId: String): Flow<Chat?> = ChatMapFlow(Server.subscribe("chat:$chatId"))
    // نجمع الرسائل الواردة تراكمياً في قائمة واحدة.
    fun messages(chatId: String) = Server.subscribe("messages:$chatId")
        .runningFold(emptyList<Message>()) { acc, f -> acc.messagesUpdate(f) }
        .drop(1)   // تجاوز [] الأولية: لا نعرض قائمة فارغة قبل وصول أول دفعة
    fun receipts(chatId: String): Flow<Map<String, Pair<Long, Long>>> = ReceiptsFlow(Server.subscribe("receipts:$chatId"))
    /**
     * markRead, markUnread, setChatToneFlag and markDelivered all fire through Server.launch with
     * no result for the caller.
     */
    fun markRead(chatId: String) { Server.launch("markRead", "chatId" to chatId) }
    fun markUnread(chatId: String) { Server.launch("markUnread", "chatId" to chatId) }
    fun setChatToneFlag(chatId: String, hasTone: Boolean) { Server.launch("setChatTone", "chatId" to chatId, "hasTone" to hasTone) }
    fun markDelivered(chatId: String) { Server.launch("markDelivered", "chatId" to chatId) }
    suspend fun chatMedia(chatId: String): List<Message> =
        (Server.call("chatMedia", "chatId" to chatId) as? JSONArray)?.objects().orEmpty().map { it.toMessage() }

    // ---- كتابة ----
    suspend fun openDirectChat(other: AppUser): String = openDirectWith(other.uid)
    /**
     * The result is cast with "as String", so a non-string reply throws ClassCastException instead
     * of returning.
     */
    suspend fun openDirectWith(otherUid: String): String = Server.call("openDirect", "otherUid" to otherUid) as String
    /** يفتح محادثة الدعم ويعيد معرّفها. */
    suspend fun openSupport(): String = (Server.call("openSupport") as JSONObject).optString("chatId")
    /**
     * The title is trimmed, and only the members' uids are sent, as a JSONArray.
     */
    suspend fun createGroup(title: String, members: List<AppUser>): String =
        Server.call("createGroup", "title" to title.trim(), "members" to JSONArray(members.map { it.uid })) as String

    /** معاينة نصيّة لرسالة (في قوائم الدردشات والردّ والتعديل). */
    fun preview(m: Message): String = when {
        // Branch order decides the label. Text wins over everything, so a captioned image previews
        // as its caption. A message with no text and imageUrl "v.mp3" reaches isAudio and shows
        // the microphone.
        !m.text.isNullOrEmpty() -> m.text
        m.sticker != null -> "🏷️"
        // Assumes album is non-null whenever isAlbum is true, because "!!" throws otherwise.
        m.isAlbum -> "📷 ${m.album!!.size} صور"
        m.isLocation -> "📍"
        m.isContact -> "👤 ${m.contactName}"
        isAudio(m.imageUrl) -> "🎤"
        isVideo(m.imageUrl) -> "🎥"
        // isFile already excludes image, video and audio extensions, so only those URLs reach the
        // plain camera branch below.
        isFile(m.imageUrl) -> "📎 ${m.fileName ?: ""}"
        m.imageUrl != null -> "📷"
        else -> ""
    }

    /** حقول ردّ الرسالة المقتبَسة (إن وُجدت) — تُلحَق بإرسال أي رسالة. */
    private fun replyArgs(reply: Message?): Array<Pair<String, Any?>> =
        if (reply == null) arrayOf() else arrayOf(
            "replyToId" to reply.id,
            "replyToName" to reply.senderName,
            "replyToText" to preview(reply).take(200),
        )

    // يحوّل رابط ملف محلي (بادئة الخادم) إلى مسار /files/ النسبي ليُعاد استخدامه في إرسال جديد.
    private fun mediaPath(url: String?): String? =
        url?.removePrefix(Server.baseUrl)?.takeIf { it.startsWith("/files/") }

    suspend fun sendText(
        chatId: String, text: String, reply: Message? = null,
        font: String? = null, mentions: List<String>? = null,
    ) {
        // Blank text sends nothing. Otherwise the trimmed text is capped at 4000 characters, and
        // the reply fields and then the optional extras are spread after it.
        val t = text.trim()
        if (t.isEmpty()) return
        val extras = buildList {
            // font and mentions are added only when non-empty, so the server never gets an empty
            // font or an empty mentions array.
            if (!font.isNullOrEmpty()) add("font" to font)
            if (!mentions.isNullOrEmpty()) add("mentions" to JSONArray(mentions))
        }
        Server.call("send", "chatId" to chatId, "text" to t.take(4000), *replyArgs(reply), *extras.toTypedArray())
    }

    /** إعادة توجيه رسالة: يُرسل نسخة بالمحتوى نفسه (مرجع الميديا/الموقع/البطاقة) إلى محادثة أخرى. */
    suspend fun forwardMessage(targetChatId: String, m: Message) {
        // Only the fields the message actually has are added. Reply fields and viewOnce are never
        // carried over.
        val a = buildList {
            add("chatId" to targetChatId)
            m.text?.let { add("text" to it) }
            // mediaPath strips Server.baseUrl and keeps the result only if it starts with
            // "/files/". For example, baseUrl + "/files/a.jpg" becomes "/files/a.jpg". A URL on
            // another host becomes null and is not forwarded.
            mediaPath(m.imageUrl)?.let { add("imageUrl" to it) }
            m.fileName?.let { add("fileName" to it) }
            m.sticker?.let { add("sticker" to it) }
            // Album entries that fail the "/files/" check are dropped by mapNotNull, so the
            // forwarded album can be shorter.
            m.album?.let { add("album" to JSONArray(it.mapNotNull { u -> mediaPath(u) })) }
            if (m.isLocation) { add("lat" to m.lat); add("lng" to m.lng) }
            if (m.isContact) { add("contactName" to m.contactName); add("contactPhone" to m.contactPhone) }
        }
        Server.call("send", *a.toTypedArray())
    }

    suspend fun sendMedia(chatId: String, uri: Uri, viewOnce: Boolean = false, onProgress: ((Int) -> Unit)? = null) {
        val url = Server.upload(chatId, uri, onProgress = onProgress)
        // The upload finishes first. The viewOnce pair is spread in only when the flag is true.
        Server.call("send", "chatId" to chatId, "imageUrl" to url, *(if (viewOnce) arrayOf("viewOnce" to true) else arrayOf()))
    }
    /** يُعلّم رسالة كمشاهَدة لدى الخادم. */
    fun markViewed(chatId: String, messageId: String) { Server.launch("markViewed", "chatId" to chatId, "messageId" to messageId) }
    /**
     * The about text is trimmed and capped at 160 characters.
     */
    suspend fun setAbout(about: String) { Server.call("setAbout", "about" to about.trim().take(160)) }
    suspend fun userProfile(uid: String): AppUser? = (Server.call("userProfile", "target" to uid) as? JSONObject)?.toUser()
    suspend fun pinMessage(chatId: String, messageId: String) { Server.call("pinMessage", "chatId" to chatId, "messageId" to messageId) }
    suspend fun unpinMessage(chatId: String) { Server.call("unpinMessage", "chatId" to chatId) }
    suspend fun sendAlbum(chatId: String, uris: List<Uri>, onProgress: ((Int) -> Unit)? = null) {
        val arr = JSONArray()
        uris.forEachIndexed { idx, u ->
            val url = Server.upload(chatId, u) { p -> onProgress?.invoke((idx * 100 + p) / uris.size) }
            arr.put(url)
        }
        // The album is sent only after every upload has returned, in the same order as the uris.
        Server.call("send", "chatId" to chatId, "album" to arr)
    }

    /** يُرسل ملصقاً كرسالة. */
    suspend fun sendSticker(chatId: String, stickerId: String) {
        Server.call("send", "chatId" to chatId, "sticker" to stickerId)
    }

    /** رسالة رسمية لكل المستخدمين — نص و/أو صورة (تُرفع أولاً). */
    suspend fun officialBroadcast(text: String?, imageUri: Uri? = null) {
        // The image is uploaded under "official" before the text is checked.
        val url = imageUri?.let { Server.upload("official", it) }
        val a = buildList {
            if (!text.isNullOrBlank()) add("text" to text.trim())
            if (url != null) add("imageUrl" to url)
        }
        // Blank or null text with no image makes no broadcast call.
        if (a.isEmpty()) return
        Server.call("officialBroadcast", *a.toTypedArray())
    }
    /** الملاحظة الصوتية تُضاف إلى طابور الإرسال المعلّق. */
    suspend fun sendVoice(chatId: String, uri: Uri, listenOnce: Boolean = false) {
        // Voice notes are not uploaded here. They are handed to PendingSends together with the
        // listenOnce flag.
        PendingSends.enqueueVoice(chatId, uri, listenOnce)
    }

    /** يرفع الملف مع اسمه الأصلي حتى يعرضه المستلم بالاسم الصحيح. */
    suspend fun sendFile(chatId: String, uri: Uri, fileName: String, ext: String?, onProgress: ((Int) -> Unit)? = null) {
        // ext is passed to the upload, and the original fileName travels with the send so the
        // recipient sees it.
        val url = Server.upload(chatId, uri, ext, onProgress)
        Server.call("send", "chatId" to chatId, "imageUrl" to url, "fileName" to fileName)
    }

    suspend fun sendLocation(chatId: String, lat: Double, lng: Double) {
        Server.call("send", "chatId" to chatId, "lat" to lat, "lng" to lng)
    }

    suspend fun sendContact(chatId: String, name: String, phone: String) {
        Server.call("send", "chatId" to chatId, "contactName" to name, "contactPhone" to phone)
    }
    suspend fun deleteMessage(chatId: String, messageId: String) {
        Server.call("deleteMessage", "chatId" to chatId, "messageId" to messageId)
    }
    /** يضع تفاعلاً على رسالة واحدة (fire-and-forget). */
    fun setReaction(chatId: String, messageId: String, emoji: String) {
        Server.launch("setReaction", "chatId" to chatId, "messageId" to messageId, "emoji" to emoji)
    }
    suspend fun editMessage(chatId: String, messageId: String, text: String) {
        val t = text.trim()
        // Trimmed, capped at 4000 characters, and silently ignored when blank.
        if (t.isNotEmpty()) Server.call("editMessage", "chatId" to chatId, "messageId" to messageId, "text" to t.take(4000))
    }
    suspend fun deleteMessageForMe(chatId: String, messageId: String) {
        Server.call("deleteMessageForMe", "chatId" to chatId, "messageId" to messageId)
    }
    suspend fun deleteChat(chatId: String) {
        Server.call("deleteChat", "chatId" to chatId)
    }
    suspend fun updateProfile(name: String, photoUri: Uri? = null, removePhoto: Boolean = false) {
        // The upload happens before anything else, so a failed upload leaves the cache and the
        // profile untouched.
        val url = photoUri?.let { Server.upload("profile", it) }
        // Clearing the cache before the call makes the next myName refetch the new name.
        cachedName = null  // الاسم يتغيّر — يُعاد جلبه
        // A new photo URL wins over removePhoto. removePhoto alone sends an explicit null, and
        // with neither the photoUrl key is omitted.
        Server.call("updateProfile", "name" to name.trim(), *(when {
            url != null -> arrayOf("photoUrl" to url)
            removePhoto -> arrayOf("photoUrl" to null)
            else -> arrayOf()
        }))
    }

    // ---- تصنيف الميديا حسب امتداد الرابط ----
    private fun extMatch(url: String?, exts: String) = url != null && Regex("\\.($exts)(\\?.*)?$", RegexOption.IGNORE_CASE).containsMatchIn(url)
    /**
     * extMatch is case-insensitive and matches the extension at the end of the URL, optionally
     * followed by a query string. So "a/b.MP4?t=1" is video, but "a.mp4.txt" is not.
     */
    fun isVideo(url: String?) = extMatch(url, "mp4|webm|3gp|mov")
    fun isAudio(url: String?) = extMatch(url, "m4a|mp3|aac|ogg|wav|weba|opus")
    fun isImage(url: String?) = extMatch(url, "jpg|jpeg|png|webp|gif")
    /**
     * Any non-null URL that matches none of the three lists counts as a file, including a URL with
     * no extension at all.
     */
    fun isFile(url: String?) = url != null && !isImage(url) && !isVideo(url) && !isAudio(url)

    suspend fun leaveGroup(chatId: String) {
        Server.call("leaveGroup", "chatId" to chatId)
    }

    suspend fun setChatWallpaper(chatId: String, wallpaper: String?) {
        // A null wallpaper is passed through as a null value.
        Server.call("setChatWallpaper", "chatId" to chatId, "wallpaper" to wallpaper)
    }

    suspend fun setGroupPhoto(chatId: String, photoUri: Uri) {
        // The group photo is uploaded under "profile", the same target that updateProfile uses.
        val url = Server.upload("profile", photoUri)
        Server.call("setGroupPhoto", "chatId" to chatId, "photoUrl" to url)
    }

    suspend fun removeGroupPhoto(chatId: String) {
        // Removal reuses setGroupPhoto with a null photoUrl.
        Server.call("setGroupPhoto", "chatId" to chatId, "photoUrl" to null)
    }

    suspend fun addGroupMembers(chatId: String, memberIds: List<String>) {
        Server.call("addGroupMembers", "chatId" to chatId, "members" to JSONArray(memberIds))
    }

    suspend fun removeGroupMember(chatId: String, target: String) {
        Server.call("removeGroupMember", "chatId" to chatId, "target" to target)
    }

    suspend fun setGroupAdmin(chatId: String, target: String, admin: Boolean) {
        Server.call("setGroupAdmin", "chatId" to chatId, "target" to target, "admin" to admin)
    }

    suspend fun renameGroup(chatId: String, title: String) {
        Server.call("renameGroup", "chatId" to chatId, "title" to title.trim())
    }

    suspend fun setBlocked(uid: String, block: Boolean) {
        Server.call("setBlocked", "target" to uid, "block" to block)
    }

    suspend fun report(chatId: String, targetUid: String, reason: String) {
        // The reason is trimmed and capped at 1000 characters before sending.
        Server.call("report", "chatId" to chatId, "targetUid" to targetUid, "reason" to reason.trim().take(1000))
    }
}
