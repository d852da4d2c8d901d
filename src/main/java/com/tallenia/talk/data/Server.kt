/*
 * Keeps one authenticated WebSocket to the chat server, plus plain HTTP calls for the reset check
 * and uploads. Both call and subscribe go through ensureConnected, which starts connect at most
 * once and waits on the ready deferred. When the socket opens, the Listener sends the token; once
 * the server accepts it, ready completes and every topic is subscribed again. Replies find their
 * waiter in pending by id, while pushes without an id go to listeners by topic. Socket state
 * changes under lock, and fail or disconnect reset it and fail every waiting call; init must run
 * before any upload.
 */
package com.tallenia.talk.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.BufferedSink
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Client for the chat server.
 *
 * • One WebSocket, heartbeats, auto-reconnect with exponential backoff.
 * • Request/response ops correlate by id; server pushes fan out by topic.
 * • Auth = current Firebase ID token.
 * • File upload streams progress to the UI and cancels when the coroutine does.
 */
object Server {
    private const val TAG = "Server"

    /**
     * Trimmed so paths beginning with "/" join without a double slash. The setting `quickchat.server`
     * (a JVM system property) points the app at another server, such as the replacement on this machine.
     */
    val baseUrl = (System.getProperty("quickchat.server") ?: "https://messaging.example").trimEnd('/')

    private lateinit var appContext: Context
    /**
     * Only the application context is kept. Calling upload before init throws, because appContext
     * is a lateinit.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    /** Turn a (possibly relative) path into an absolute URL. */
    fun resolve(url: String?): String? = when {
        // For example, "/media/a.jpg" becomes baseUrl + "/media/a.jpg", an absolute URL comes back
        // unchanged, and null or "" gives null.
        url.isNullOrEmpty() -> null
        url.startsWith("/") -> baseUrl + url
        else -> url
    }

    /**
     * OkHttp pings the WebSocket every 25 s and fails it when no pong comes back. That failure
     * reaches Listener.onFailure, and from there fail and the reconnect logic.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed background job, such as a launch op, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var socket: WebSocket? = null
    /**
     * Completes with Unit only after the server accepts auth. fail and disconnect replace it with
     * a fresh one, so under lock it is either pending or completed successfully.
     */
    private var ready = CompletableDeferred<Unit>()
    /**
     * Set while a connect is in flight, so concurrent ensureConnected calls start only one.
     */
    private var connecting = false
    /**
     * Backoff for automatic reconnects: 1 s, 2 s, 4 s and so on, capped at 30 s, and reset to 1 s
     * after a successful auth.
     */
    private var retryDelay = 1000L
    /**
     * Numeric ids never clash with the fixed ids "auth", "s" and "u" used for control messages.
     */
    private val nextId = AtomicLong()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArraySet<(JSONObject) -> Unit>>()

    /** Reset status for an e-mail; "unknown" on any failure. Needs no sign-in. */
    suspend fun resetCheck(email: String): String = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("email", email)
                .toString().toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url("$baseUrl/reset-check").post(body).build()
            http.newCall(req).execute().use {
                // Any failure, including network errors or a body that is not JSON, yields
                // "unknown". No token is sent.
                JSONObject(it.body?.string().orEmpty()).optString("status", "unknown")
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    /** Request/response: returns the server's `result`, throwing on ok=false or dropped socket. */
    suspend fun call(op: String, vararg args: Pair<String, Any?>): Any {
        // This can throw IOException after 20 s without the socket being ready.
        ensureConnected()
        val id = nextId.incrementAndGet().toString()
        val waiter = CompletableDeferred<JSONObject>()
        // The waiter is registered before sending, so a reply that arrives at once still finds it.
        pending[id] = waiter
        val req = JSONObject().put("id", id).put("op", op)
        for ((k, v) in args) req.put(k, v ?: JSONObject.NULL)
        try {
            if (socket?.send(req.toString()) != true) throw IOException("not connected")
            // disconnect or fail complete this waiter exceptionally, which makes await throw
            // instead of waiting out the 20 s timeout.
            val resp = withTimeoutOrNull(20_000) { waiter.await() }
                ?: throw IOException("server timeout")
            if (!resp.optBoolean("ok")) throw ServerException(resp.optString("error", "error"))
            // A missing result comes back as JSONObject.NULL, never as Kotlin null.
            return resp.opt("result") ?: JSONObject.NULL
        } finally {
            pending.remove(id)
        }
    }

    /** Fire-and-log variant of [call]. */
    fun launch(op: String, vararg args: Pair<String, Any?>) {
        // Errors are only logged, so callers get no result and no exception.
        scope.launch { runCatching { call(op, *args) }.onFailure { Log.w(TAG, "$op failed", it) } }
    }

    /** Subscribe to pushed events for a topic. */
    fun subscribe(topic: String): Flow<JSONObject> = callbackFlow {
        val cb: (JSONObject) -> Unit = { trySend(it) }
        // Taken and joined under the map's lock, so a leaving collector can't drop the set in between.
        val set = synchronized(listeners) { listeners.getOrPut(topic) { CopyOnWriteArraySet() }.apply { add(cb) } }
        // If the socket is already authenticated, the sub is sent right away. Otherwise a connect
        // is started, and the auth handler subscribes every key in listeners, including this
        // topic.
        if (ready.isCompleted && !ready.isCancelled) sendSub(topic)
        else scope.launch { runCatching { ensureConnected() } }
        awaitClose {
            synchronized(listeners) {
                set.remove(cb)
                if (set.isEmpty()) {
                    listeners.remove(topic)
                    // Only the last collector of a topic sends unsub, and the topic is dropped so
                    // it is not resubscribed after a reconnect.
                    socket?.send(JSONObject().put("id", "u").put("op", "unsub").put("topic", topic).toString())
                }
            }
        }
    }

    // ---- Uploads ---------------------------------------------------------------------

    /** Best-effort size of a content/file uri; -1 when unknown. */
    private fun fileLength(uri: Uri): Long = runCatching {
        // A file uri with length 0, or an unreadable one, falls through to the content resolver
        // query.
        if (uri.scheme == "file") uri.path?.let { File(it).length().takeIf { l -> l > 0 } }?.let { return it }
        appContext.contentResolver
            .query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.SIZE)
                // Returns -1 when the size column is missing or null. For OkHttp that means an
                // unknown length, and it then streams without a Content-Length.
                if (c.moveToFirst() && idx >= 0 && !c.isNull(idx)) c.getLong(idx) else -1L
            } ?: -1L
    }.getOrDefault(-1L)

    /**
     * Scale photos down to ≤1600px, encode JPEG 82%, fix EXIF rotation.
     * Returns null when the image can't be decoded.
     */
    private fun compressImage(uri: Uri): Uri? = runCatching {
        val resolver = appContext.contentResolver
        // 1. decode bounds only → pick inSampleSize
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val w = opts.outWidth; val h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // Halves until both halved edges are under 1600. For example, 4000×3000 stops at sample 2,
        // since 4000/4 = 1000, and decodes about 2000×1500.
        while (w / (sample * 2) >= 1600 || h / (sample * 2) >= 1600) sample *= 2

        // 2. decode for real + read EXIF orientation
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decode) }
            ?: return null
        // A third stream is opened just for EXIF. Only 90, 180 and 270 rotations are applied; any
        // other orientation value, or a read error, gives 0.
        val rotation = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrDefault(0f) ?: 0f

        // 3. scale to the edge budget + rotate
        val maxEdge = 1600
        val longest = maxOf(bmp.width, bmp.height)
        if (longest > maxEdge) {
            // Continuing the example, 2000×1500 gives s = 0.8, so the bitmap becomes 1600×1200.
            val s = maxEdge.toFloat() / longest
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt(), (bmp.height * s).toInt(), true)
        }
        if (rotation != 0f) {
            // Rotation runs after scaling, so the matrix works on the smaller bitmap. A 90° turn
            // swaps the edges but keeps the longest edge within 1600.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(rotation) }, true)
        }

        // 4. encode to cache
        val out = File(appContext.cacheDir, "up_${System.currentTimeMillis()}.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        bmp.recycle()
        Uri.fromFile(out)
    }.getOrNull()

    /**
     * Upload a file with REAL progress: the body streams itself and reports bytes as OkHttp
     * writes them; cancelling the coroutine cancels the HTTP call. Images (except GIFs) are
     * compressed first unless [ext] is given; with [ext] the file is sent as-is.
     */
    suspend fun upload(
        chatId: String,
        srcUri: Uri,
        ext: String? = null,
        onProgress: ((Int) -> Unit)? = null
    ): String = withContext(Dispatchers.IO) {
        val resolver = appContext.contentResolver
        val srcMime = resolver.getType(srcUri)
        // Uses the compressed copy only when no ext is given and the source is a non-GIF image. If
        // compression returns null, the original uri is uploaded.
        val uri = if (ext == null
            && srcMime?.startsWith("image/") == true && srcMime != "image/gif"
        ) compressImage(srcUri) ?: srcUri else srcUri
        // The compressed copy in the cache goes when the upload ends, whatever the outcome.
        if (uri != srcUri) coroutineContext[Job]?.invokeOnCompletion { uri.path?.let { File(it).delete() } }

        // With ext the type is always octet-stream. Otherwise image, video and audio types pass
        // through, and anything else, including an unknown type, is sent as image/jpeg.
        val mime = resolver.getType(uri).let { m ->
            if (ext != null) "application/octet-stream"
            else if (m != null && (m.startsWith("image/") || m.startsWith("video/") || m.startsWith("audio/"))) m
            else "image/jpeg"
        }
        val total = fileLength(uri)
        val mediaType = mime.toMediaType()
        val body = object : RequestBody() {
            override fun contentType() = mediaType
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                // Each writeTo opens a fresh stream, so if OkHttp writes the body again, sent and
                // progress start again from 0.
                resolver.openInputStream(uri)?.use { input ->
                    val buf = ByteArray(64 * 1024); var sent = 0L; var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        sink.write(buf, 0, n)
                        sent += n
                        // Progress is reported only when the length is known. For example, with
                        // total 200000 the first 64 KiB chunk gives 65536·100/200000 = 32.
                        if (total > 0) onProgress?.invoke(((sent * 100) / total).toInt().coerceIn(0, 100))
                    }
                } ?: throw IOException("cannot read file")
            }
        }
        val extParam = if (ext != null) "&ext=" + Uri.encode(ext) else ""
        val req = Request.Builder()
            .url("$baseUrl/upload?chatId=${Uri.encode(chatId)}$extParam")
            .header("Authorization", "Bearer ${idToken()}")
            .post(body).build()
        val call = http.newCall(req)
        // Cancelling or failing the coroutine cancels the blocking execute, which then throws. A
        // normal completion leaves the call alone.
        coroutineContext[Job]?.invokeOnCompletion { if (it != null) call.cancel() }
        call.execute().use { resp ->
            val j = JSONObject(resp.body?.string().orEmpty().ifEmpty { "{}" })
            if (!resp.isSuccessful) throw ServerException(j.optString("error", "upload_failed"))
            j.getString("url")
        }
    }

    // ---- Connection lifecycle -------------------------------------------------------

    fun disconnect() {
        synchronized(lock) {
            // socket is cleared under lock before the close completes. As a result, the Listener's
            // identity check ignores the later onClosed and no reconnect follows.
            socket?.close(1000, "bye")
            socket = null
            connecting = false
            if (!ready.isCompleted) ready.completeExceptionally(IOException("disconnected"))
            ready = CompletableDeferred()
        }
        // Every in-flight call fails at once with "disconnected".
        pending.values.forEach { it.completeExceptionally(IOException("disconnected")) }
    }

    private suspend fun idToken(): String {
        val user = FirebaseAuth.getInstance().currentUser ?: throw IOException("not signed in")
        // The false argument lets Firebase return its cached token until it expires.
        return user.getIdToken(false).await().token ?: throw IOException("no token")
    }

    private suspend fun ensureConnected() {
        val waitFor = synchronized(lock) {
            // If ready is already complete, the socket is authenticated and nothing is launched.
            if (!connecting && !ready.isCompleted) {
                connecting = true
                scope.launch { connect() }
            }
            ready
        }
        // A timeout gives up waiting but leaves the connect running. An exceptional ready, from
        // fail or disconnect, rethrows its cause here instead.
        if (withTimeoutOrNull(20_000) { waitFor.await() } == null)
            throw IOException("cannot reach server")
    }

    private suspend fun connect() {
        // Without a token, fail runs at once, so waiters see the error instead of the 20 s
        // timeout.
        val token = try { idToken() } catch (e: Exception) { fail(e); return }
        val wsUrl = baseUrl.replaceFirst("http", "ws") + "/ws"
        val request = Request.Builder().url(wsUrl).build()
        // Assigned under the lock, so a connect that fails at once still finds itself the current socket.
        synchronized(lock) { socket = http.newWebSocket(request, Listener(token)) }
    }

    private fun sendSub(topic: String) {
        // This does nothing when no socket exists. The reply, with id "s", matches no pending
        // entry and is dropped.
        socket?.send(JSONObject().put("id", "s").put("op", "sub").put("topic", topic).toString())
    }

    private fun fail(e: Throwable) {
        Log.w(TAG, "connection lost: ${e.message}")
        val shouldRetry: Boolean
        synchronized(lock) {
            socket = null
            connecting = false
            if (!ready.isCompleted) ready.completeExceptionally(e)
            ready = CompletableDeferred()
            // Automatic retry happens only while some topic is subscribed and a user is signed in.
            // Otherwise the next call reconnects on demand.
            shouldRetry = listeners.isNotEmpty() && FirebaseAuth.getInstance().currentUser != null
        }
        pending.values.forEach { it.completeExceptionally(IOException("connection lost", e)) }
        if (shouldRetry) {
            scope.launch {
                // The current delay is used before it doubles, so retries wait 1, 2, 4, 8 and 16
                // s, then 30 s.
                delay(retryDelay)
                retryDelay = (retryDelay * 2).coerceAtMost(30_000)
                runCatching { ensureConnected() }
            }
        }
    }

    private class Listener(private val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The server must answer with id "auth" before ready completes, so no op is sent
            // before auth.
            webSocket.send(JSONObject().put("id", "auth").put("op", "auth").put("token", token).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            val id = msg.optString("id")
            when {
                id == "auth" -> {
                    // Rejected auth closes the socket. onClosed then calls fail, which fails the
                    // ready waiters.
                    if (!msg.optBoolean("ok")) { webSocket.close(4001, "auth failed"); return }
                    synchronized(lock) {
                        connecting = false
                        retryDelay = 1000
                        ready.complete(Unit)
                    }
                    // Subscriptions are sent again for each topic still in listeners, which also
                    // covers subscribe calls made while disconnected.
                    listeners.keys.forEach { sendSub(it) }   // auto-resubscribe after reconnect
                }
                // Any message with a non-empty id counts as a reply and is never routed by topic.
                // Ids with no waiter, such as "s" or "u" or a reply after a timeout, are dropped.
                id.isNotEmpty() -> pending[id]?.complete(msg)
                // Callbacks run on the OkHttp reader thread, and each one hands the message to its
                // flow with trySend.
                msg.has("topic") -> listeners[msg.getString("topic")]?.forEach { it(msg) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Events from a socket that is no longer current, for example after disconnect, are
            // ignored so they cannot reset the newer connection.
            if (synchronized(lock) { socket === webSocket }) fail(t)
        }

        // The server closed: answer its close frame, so onClosed follows.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Like onFailure, only the current socket's close triggers fail and a possible
            // reconnect.
            if (synchronized(lock) { socket === webSocket }) fail(IOException("closed: $code $reason"))
        }
    }
}
