package com.tallenia.talk.data

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Очередь отложенной отправки голосовых сообщений. Запись копируется в
 * filesDir/pending_voice/, а очередь хранится в SharedPreferences как список
 * записей {chatId, path, once, tries}. Очередь разбирается по порядку при
 * init() и при каждом появлении сети.
 */
object PendingSends {
    private const val PREFS = "quickchat"
    private const val KEY = "pending_voice"
    private const val MAX_TRIES = 5
    private lateinit var app: Context
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and later flushes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flushing = AtomicBoolean(false)

    fun init(context: Context) {
        app = context.applicationContext
        // If registration throws, the queue drains only from init and enqueueVoice.
        runCatching {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            cm?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = flush()
                },
            )
        }
        flush()
    }

    private fun prefs(): SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A missing or unparsable stored value gives an empty queue.
     */
    private fun load(): JSONArray = runCatching { JSONArray(prefs().getString(KEY, "[]")) }.getOrDefault(JSONArray())
    /**
     * apply() updates the in-memory values at once, so the next load() sees this change before it
     * reaches disk.
     */
    private fun save(arr: JSONArray) = prefs().edit().putString(KEY, arr.toString()).apply()

    /** Скопировать записанный URI в filesDir и поставить в очередь. */
    fun enqueueVoice(chatId: String, uri: Uri, listenOnce: Boolean) {
        if (!::app.isInitialized) return
        val file = runCatching {
            val dir = File(app.filesDir, "pending_voice").apply { mkdirs() }
            val f = File(dir, "v_${System.currentTimeMillis()}.m4a")
            app.contentResolver.openInputStream(uri)?.use { ins ->
                FileOutputStream(f).use { ins.copyTo(it) }
            }
            f
        }.getOrNull() ?: return
        synchronized (PendingSends) {
            val arr = load()
            arr.put(JSONObject().put("chatId", chatId).put("path", file.absolutePath).put("once", listenOnce))
            save(arr)
        }
        flush()
    }

    fun flush() {
        if (!::app.isInitialized) return
        scope.launch {
            // Only one drain loop runs at a time; a call made while it runs returns at once. New
            // records still get sent because the loop re-reads the head on each pass.
            if (!flushing.compareAndSet(false, true)) return@launch
            var drained = false
            try {
                while (true) {
                    val head = synchronized(PendingSends) {
                        val arr = load()
                        if (arr.length() == 0) null else arr.getJSONObject(0)
                    } ?: run { drained = true; return@launch }
                    val chatId = head.getString("chatId")
                    val path = head.getString("path")
                    val once = head.optBoolean("once")
                    val file = File(path)
                    // Записи отправляются по одной с головы очереди. Если файла
                    // уже нет, запись считается обработанной.
                    val ok = runCatching {
                        if (!file.exists()) return@runCatching true
                        val cdnUrl = Server.upload(chatId, Uri.fromFile(file), "m4a")
                        Server.call("send", "chatId" to chatId, "imageUrl" to cdnUrl, *(if (once) arrayOf("viewOnce" to true) else emptyArray()))
                        true
                    }.getOrDefault(false)
                    if (!ok) {
                        // Неудача засчитывается как попытка, и разбор откладывается
                        // до следующего flush; после MAX_TRIES неудач запись
                        // отбрасывается, чтобы не блокировать очередь.
                        val tries = head.optInt("tries") + 1
                        // tries counts failures, so with MAX_TRIES 5 the fifth failure drops the
                        // record.
                        if (tries < MAX_TRIES) {
                            synchronized(PendingSends) {
                                val a = load()
                                // Index 0 is still the same record, since only this loop removes
                                // entries and only one loop runs.
                                if (a.length() > 0) { a.getJSONObject(0).put("tries", tries); save(a) }
                            }
                            // The failed record stays at the head, so the records behind it wait
                            // for the next flush.
                            return@launch
                        }
                    }
                    // Отправлено или попытки исчерпаны: удаляем файл и запись,
                    // переходим к следующей.
                    runCatching { file.delete() }
                    dropHead()
                }
            } finally {
                // Cleared even when the loop ends by exception or early return, or no later flush
                // could ever start.
                flushing.set(false)
                // A record queued after the empty read but before the flag cleared gets its own pass.
                if (drained && synchronized(PendingSends) { load().length() > 0 }) flush()
            }
        }
    }

    private fun dropHead() = synchronized(PendingSends) {
        val arr = load()
        val next = JSONArray()
        for (i in 1 until arr.length()) next.put(arr.get(i))
        save(next)
    }
}
