/*
 * Replacement for the app's chat server, which can't be had here (the protocol is the one that data/Server.kt,
 * data/Chats.kt and call/Calls.kt speak). On 127.0.0.1 it serves the WebSocket /ws (auth frame, 55 ops,
 * 14 topic patterns with envelope pushes) and the HTTP endpoints /upload, /files/…, /reset-check, /version,
 * /app and /crash. All state is held in memory; uploaded files (and the crash log) are kept on disk in
 * filesDir. Push notifications (the data messages FCM would carry) are handed to [ChatServer.onPush].
 *
 * Run as a program: main class com.tallenia.talk.server.ChatServerKt, args = [port (default 8080)]
 * [filesDir (default a temp dir)] [admin uids or e-mails …]; it prints the base URL http://127.0.0.1:<port>.
 * In tests: `val server = ChatServer(dir); val port = server.start()` (a free port), then `server.stop()`.
 */
package com.tallenia.talk.server

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import org.eclipse.jetty.websocket.api.BatchMode
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ChatServer(val filesDir: File, admins: Collection<String> = emptyList()) {
    /** Uids or e-mails of the users who may broadcast (`admin` in User). Tests may add to it. */
    val admins: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(admins) }
    /** Called outside the lock for each registered push token of a recipient, with the data map that push/PushService.kt reads. */
    @Volatile var onPush: ((token: String, data: Map<String, String>) -> Unit)? = null
    /** Bodies received on /crash, oldest first. */
    val crashes: MutableList<String> = CopyOnWriteArrayList()
    /** Reports received through the `report` op: {from, chatId, targetUid, reason, time}. */
    val reports: MutableList<JSONObject> = CopyOnWriteArrayList()
    @Volatile internal var latest = JSONObject().put("code", 78).put("name", "1.4.43").put("url", "/app")
    @Volatile internal var apk: ByteArray? = null

    /** What /version answers; [apk] is what /app serves (404 while null). */
    fun setLatestVersion(code: Int, name: String, url: String = "/app", apk: ByteArray? = "APK $name".toByteArray()) {
        latest = JSONObject().put("code", code).put("name", name).put("url", url)
        this.apk = apk
    }

    // ---- state, guarded by synchronized(this) ----
    internal val users = LinkedHashMap<String, User>()
    internal val emails = HashMap<String, Pair<String, String>>()   // lower-case e-mail → (uid, provider)
    internal val tokens = LinkedHashMap<String, String>()           // push token → uid
    internal val settings = HashMap<String, JSONObject>()
    internal val blocked = HashMap<String, MutableSet<String>>()
    internal val muted = HashMap<String, MutableSet<String>>()
    internal val tones = HashMap<Pair<String, String>, Boolean>()  // (uid, chatId) → hasTone
    internal val chats = LinkedHashMap<String, Chat>()
    internal val calls = LinkedHashMap<String, Call>()
    internal val callLog = mutableListOf<LogEntry>()
    internal val rooms = LinkedHashMap<String, Room>()
    internal val conns = LinkedHashMap<String, Conn>()
    internal val ops = HashMap<String, ChatServer.(Req) -> Any?>()
    private val outbox = mutableListOf<Pair<String, Map<String, String>>>()
    internal val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "chat-typing").apply { isDaemon = true } }
    private var app: Javalin? = null
    private var clock = 0L

    init {
        users[SUPPORT] = User(SUPPORT, "Support", "support")
        users[OFFICIAL] = User(OFFICIAL, "Official", "official", official = true)
        accountOps(); chatOps(); messageOps(); callOps()
    }

    /** Epoch ms, strictly increasing, so message times order and compare with receipts and hides. */
    internal fun now(): Long { clock = maxOf(System.currentTimeMillis(), clock + 1); return clock }

    internal fun op(name: String, handler: ChatServer.(Req) -> Any?) { ops[name] = handler }

    fun start(port: Int = 0): Int {
        filesDir.mkdirs()
        val app = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1); it.maxTextMessageSize = 1L shl 20 }
        }
        app.ws("/ws") { ws ->
            ws.onConnect { it.session.remote.batchMode = BatchMode.OFF; synchronized(this) { conns[it.sessionId()] = Conn(it) } }
            ws.onClose { synchronized(this) { conns.remove(it.sessionId()) } }
            ws.onMessage { onFrame(it.sessionId(), it.message()) }
        }
        httpRoutes(app)
        this.app = app.start("127.0.0.1", port)
        return app.port()
    }

    /** Stops serving; the state stays, so a later [start] on the same port serves it again. */
    fun stop() { app?.stop(); app = null }

    // ---- transport ----
    private fun onFrame(sid: String, text: String) {
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        val pushes: List<Pair<String, Map<String, String>>>
        synchronized(this) {
            val conn = conns[sid] ?: return
            val op = j.optString("op")
            val reply = JSONObject().put("id", j.opt("id"))
            try {
                val result = when {
                    op == "auth" -> { conn.uid = tokenUid(j.opt("token") as? String) ?: fail("unauthenticated"); null }
                    op == "unsub" -> { conn.topics.remove(j.optString("topic")); null }
                    conn.uid == null -> fail("unauthenticated")
                    op == "sub" -> { conn.topics += j.opt("topic") as? String ?: fail("bad_request"); null }
                    else -> {
                        val handler = ops[op] ?: fail("bad_request")
                        if (op !in NO_PROFILE && conn.uid !in users) fail("no_profile")
                        handler(Req(conn, j))
                    }
                }
                conn.send(reply.put("ok", true).put("result", result ?: JSONObject.NULL))
                if (op == "sub") conn.send(snapshot(j.getString("topic"), conn.uid!!))
            } catch (e: Exception) {
                if (e !is OpError) e.printStackTrace()
                conn.send(reply.put("ok", false).put("error", (e as? OpError)?.code ?: "error"))
            }
            pushes = outbox.toList(); outbox.clear()
        }
        for ((token, data) in pushes) runCatching { onPush?.invoke(token, data) }.onFailure { it.printStackTrace() }
    }

    /** The uid of a JWT-shaped ID token (as data/Server.kt sends it), recording its e-mail for /reset-check; null if refused. */
    internal fun tokenUid(token: String?): String? {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token!!.split('.')[1]))) }.getOrNull()
        val uid = (claims?.opt("sub") as? String)?.takeIf { it.isNotEmpty() } ?: return null
        val email = (claims.opt("email") as? String)?.lowercase()
        if (!email.isNullOrEmpty()) emails[email] = uid to claims.optJSONObject("firebase")?.optString("sign_in_provider").orEmpty()
        return uid
    }

    // ---- pushes ----
    /** Sends the topic's snapshot to its subscribers among [uids] (all subscribers when null). */
    internal fun refresh(topic: String, uids: Collection<String>?) {
        for (c in conns.values) {
            val uid = c.uid ?: continue
            if (topic in c.topics && (uids == null || uid in uids)) c.send(snapshot(topic, uid))
        }
    }

    /** Sends `{topic, key: value}` to the topic's subscribers among [uids]. */
    internal fun emit(topic: String, key: String, value: Any, uids: Collection<String>) {
        val frame = JSONObject().put("topic", topic).put(key, value)
        for (c in conns.values) if (topic in c.topics && c.uid in uids) c.send(frame)
    }

    internal fun chatChanged(c: Chat, uids: Collection<String> = c.members) {
        refresh("me:chats", uids); refresh("chat:${c.id}", uids)
    }

    /** Queues a push notification for every token of [uid]; delivered after the lock is released. */
    internal fun notify(uid: String, vararg data: Pair<String, Any>) {
        val map = data.associate { it.first to it.second.toString() }
        for ((token, owner) in tokens) if (owner == uid) outbox += token to map
    }

    /** The `{topic, data}` frame [uid] sees; the empty form where it has no right to the state. */
    internal fun snapshot(topic: String, uid: String): JSONObject {
        val key = topic.substringAfter(':')
        val frame = JSONObject().put("topic", topic)
        val chat = chats[key]?.takeIf { uid in it.members }
        val data: Any? = when (topic.substringBefore(':')) {
            "user" -> users[key]?.let { userJson(it) }
            "me" -> when (key) {
                "blocked" -> JSONArray(blocked[uid].orEmpty())
                "muted" -> JSONArray(muted[uid].orEmpty())
                "chats" -> JSONArray(chats.values.filter { uid in it.members && uid !in it.hidden }
                    .sortedByDescending { it.lastTime }.map { chatJson(it, uid) })
                "calls" -> JSONArray(calls.values.filter { it.calleeId == uid && it.status == "ringing" && !it.ended }
                    .map { callJson(it, false) })
                "gcalls" -> JSONArray(rooms.values.filter { !it.ended && uid in it.invites }.map { inviteJson(it) })
                else -> null
            }
            "typing" -> JSONArray(chat?.typing.orEmpty().filter { it.key != uid && it.value > System.currentTimeMillis() }
                .map { JSONObject().put("uid", it.key).put("name", users[it.key]?.name ?: "") })
            "chat" -> chat?.takeIf { uid !in it.hidden }?.let { chatJson(it, uid) }
            "messages" -> JSONArray(chat?.msgs.orEmpty().filter { chat!!.sees(uid, it) }.takeLast(300).map { it.j })
            "receipts" -> JSONArray(chat?.members.orEmpty().map { u ->
                val t = chat!!.receipts[u] ?: LongArray(2)
                JSONObject().put("uid", u).put("deliveredAt", t[0]).put("readAt", t[1])
            })
            "call" -> calls[key]?.takeIf { !it.ended && it.side(uid) != null }?.let { callJson(it, true) }
            "cand" -> calls[key.substringBefore(':')]?.takeIf { it.side(uid) != null }?.cands?.get(key.substringAfter(':')) ?: JSONArray()
            "room" -> rooms[key]?.takeIf { !it.ended && uid in members(it) }?.let { rm ->
                JSONObject().put("participants", JSONArray(rm.participants.map { (u, n) -> JSONObject().put("uid", u).put("name", n) }))
            } ?: return frame.put("op", "call_ended").put("data", JSONObject.NULL)
            // Signals kept for an absent subscriber are delivered once, here.
            "rtc" -> if (key.substringAfter(':') == uid) rooms[key.substringBefore(':')]?.signals?.remove(uid) ?: JSONArray() else JSONArray()
            else -> null
        }
        return frame.put("data", data ?: JSONObject.NULL)
    }

    companion object {
        internal const val SUPPORT = "support"
        internal const val OFFICIAL = "official"
        private val NO_PROFILE = setOf("me", "createProfile", "addPushToken", "removePushToken", "getSettings", "setSettings", "deleteAccount")

        /** A sign-in-shaped ID token for [uid], as the sign-in stand-in makes them; for tests. */
        fun token(uid: String, email: String? = null, provider: String = "password"): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val claims = JSONObject().put("sub", uid).put("user_id", uid).put("email", email)
                .put("firebase", JSONObject().put("sign_in_provider", provider))
            return enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
                enc.encodeToString(claims.toString().toByteArray()) + "."
        }
    }
}

internal fun hex() = UUID.randomUUID().toString().replace("-", "").take(20)

internal class OpError(val code: String) : Exception(code)
internal fun fail(code: String): Nothing = throw OpError(code)

/** One socket: its uid after `auth`, and its subscriptions. Sends are asynchronous and in call order. */
internal class Conn(private val ws: WsContext) {
    var uid: String? = null
    val topics = HashSet<String>()
    fun send(frame: JSONObject) { runCatching { ws.session.remote.sendString(frame.toString(), null) } }
}

/** One request frame with the caller's uid and typed argument readers (missing or mistyped → bad_request). */
internal class Req(val conn: Conn, val j: JSONObject) {
    val me: String get() = conn.uid!!
    fun str(k: String): String = j.opt(k) as? String ?: fail("bad_request")
    fun optStr(k: String): String? = j.opt(k) as? String
    fun bool(k: String): Boolean = j.opt(k) as? Boolean ?: fail("bad_request")
    fun list(k: String): List<String> = (j.opt(k) as? JSONArray)?.strs() ?: fail("bad_request")
}

internal fun JSONArray.strs(): List<String> = (0 until length()).mapNotNull { opt(it) as? String }

fun main(args: Array<String>) {
    val dir = args.getOrNull(1)?.let(::File) ?: Files.createTempDirectory("chat-server").toFile()
    val server = ChatServer(dir, args.drop(2))
    println("http://127.0.0.1:${server.start(args.getOrNull(0)?.toInt() ?: 8080)}")
}
