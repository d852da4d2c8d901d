// The chat-server replacement's HTTP endpoints (as data/Server.kt, data/AppUpdate.kt and QuickChatApp.kt
// call them): /upload, /files/…, /reset-check, /version, /app and /crash.
package com.tallenia.talk.server

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection

private const val MAX_UPLOAD = 60L * 1024 * 1024
private val NAME = Regex("^[0-9a-f]{20}\\.[a-z0-9]{1,8}$")
private val EXT = Regex("^[a-z0-9]{1,8}$")
/** Upload Content-Type → stored extension; read backwards it gives the served type. */
private val TYPES = mapOf(
    "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif",
    "video/mp4" to "mp4", "video/webm" to "webm", "video/3gpp" to "3gp", "video/quicktime" to "mov",
    "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/m4a" to "m4a", "audio/mpeg" to "mp3", "audio/aac" to "aac",
    "audio/ogg" to "ogg", "audio/wav" to "wav", "audio/x-wav" to "wav", "audio/webm" to "weba", "audio/opus" to "opus",
)

private fun Context.answer(status: Int, body: JSONObject) { status(status).contentType("application/json").result(body.toString()) }
private fun Context.error(status: Int, code: String) = answer(status, JSONObject().put("error", code))

internal fun ChatServer.httpRoutes(app: Javalin) {
    app.post("/upload") { upload(it) }
    app.get("/files/{name}") { ctx ->
        val name = ctx.pathParam("name")
        val file = File(filesDir, name)
        if (!NAME.matches(name) || !file.isFile) return@get ctx.error(404, "not_found")
        val ext = name.substringAfterLast('.')
        val type = TYPES.entries.firstOrNull { it.value == ext }?.key
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        ctx.writeSeekableStream(file.inputStream(), type, file.length())   // answers Range with 206
    }
    app.post("/reset-check") { ctx ->
        val email = runCatching { JSONObject(ctx.body()).optString("email") }.getOrDefault("").trim().removePrefix("@").lowercase()
        val status = synchronized(this) {
            when {
                email.endsWith("@accounts.messenger.example") -> "no_email"
                else -> when (emails[email]?.second) { null -> "not_found"; "google.com" -> "google"; else -> "ok" }
            }
        }
        ctx.answer(200, JSONObject().put("status", status))
    }
    app.get("/version") { it.answer(200, latest) }
    app.get("/app") { ctx -> apk?.let { ctx.contentType("application/vnd.android.package-archive").result(it) } ?: ctx.status(404) }
    app.post("/crash") { ctx ->
        val report = ctx.bodyInputStream().readBytes().decodeToString()
        crashes += report
        synchronized(this) { File(filesDir, "crash-reports.txt").appendText(report + "\n\n") }
        println("crash report received:\n$report")
        ctx.status(200)
    }
}

/** POST /upload?chatId=…[&ext=…]: raw bytes, Bearer token; answers {url:"/files/<random>.<ext>"}. */
private fun ChatServer.upload(ctx: Context) {
    val uid = synchronized(this) { tokenUid(ctx.header("Authorization")?.removePrefix("Bearer ")) }
        ?: return ctx.error(401, "unauthenticated")
    val chatId = ctx.queryParam("chatId").orEmpty()
    val denied = synchronized(this) {
        when (chatId) {
            "profile" -> null
            "official" -> if (isAdmin(uid)) null else 403 to "forbidden"
            else -> if (chats[chatId]?.members?.contains(uid) == true) null else 404 to "not_found"
        }
    }
    if (denied != null) return ctx.error(denied.first, denied.second)
    val ext = ctx.queryParam("ext")?.let { e -> e.substringAfterLast('.').lowercase().takeIf { EXT.matches(it) } ?: "bin" }
        ?: TYPES[ctx.contentType()?.substringBefore(';')?.trim()?.lowercase()] ?: return ctx.error(415, "bad_type")
    if (ctx.req().contentLengthLong > MAX_UPLOAD) return ctx.error(413, "too_large")
    val name = hex() + "." + ext
    val file = File(filesDir, name)
    var size = 0L
    try {
        ctx.bodyInputStream().use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (size <= MAX_UPLOAD) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n); size += n
                }
            }
        }
    } catch (e: IOException) {
        file.delete(); return   // a half-received body is discarded
    }
    if (size > MAX_UPLOAD) { file.delete(); return ctx.error(413, "too_large") }
    ctx.answer(200, JSONObject().put("url", "/files/$name"))
}
