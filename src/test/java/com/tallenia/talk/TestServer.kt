package com.tallenia.talk

import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Server
import com.tallenia.talk.server.ChatServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The chat-server replacement, started once per test JVM on the port of the setting (pom.xml: surefire's argLine). */
object TestServer {
    val url: String get() = System.getProperty("quickchat.server")!!
    val server: ChatServer by lazy {
        ChatServer(Files.createTempDirectory("qc-files").toFile()).also { it.start(url.substringAfterLast(':').toInt()) }
    }
    private val n = AtomicInteger()

    fun start(): ChatServer = server

    /** A fresh username, so tests that share the server do not collide. */
    fun unique(prefix: String) = "${prefix}_${System.nanoTime() % 100000}${n.incrementAndGet()}"

    /** Signs the app in as a new account with a profile, through the app's own Auth. */
    suspend fun signUp(prefix: String, name: String = prefix): String {
        FirebaseAuth.getInstance().signOut()
        Server.disconnect()                                   // the socket of a previous test's account
        val u = unique(prefix)
        Auth.register(name, u, "", "secret1")
        return Auth.uid!!
    }
}

/** A second account: a plain WebSocket client with its own token, as another phone would be. */
class WsClient(val uid: String, email: String? = null, provider: String = "password") {
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val ids = AtomicInteger()
    private val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(TestServer.url.replaceFirst("http", "ws") + "/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            override fun onOpen(webSocket: WebSocket, response: Response) {}
        })

    init {
        ws.send(JSONObject().put("id", "auth").put("op", "auth").put("token", ChatServer.token(uid, email, provider)).toString())
        await { it.optString("id") == "auth" }
    }

    fun await(seconds: Long = 10, test: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no such frame")
            if (test(f)) return f
        }
    }

    fun call(op: String, vararg args: Pair<String, Any?>): Any? {
        val id = "c${ids.incrementAndGet()}"
        val req = JSONObject().put("id", id).put("op", op)
        for ((k, v) in args) req.put(k, v ?: JSONObject.NULL)
        ws.send(req.toString())
        val reply = await { it.optString("id") == id }
        if (!reply.optBoolean("ok")) error(reply.optString("error"))
        return reply.opt("result")
    }

    /** Subscribes and waits for the topic's snapshot. */
    fun sub(topic: String) {
        ws.send(JSONObject().put("id", "s").put("op", "sub").put("topic", topic).toString())
        await { it.optString("topic") == topic }
    }

    fun close() { ws.close(1000, "bye") }

    companion object {
        /** A new account with a profile. */
        fun withProfile(prefix: String): WsClient =
            WsClient("u" + TestServer.unique(prefix)).also { it.call("createProfile", "name" to prefix, "username" to TestServer.unique(prefix), "photoUrl" to null) }
    }
}
