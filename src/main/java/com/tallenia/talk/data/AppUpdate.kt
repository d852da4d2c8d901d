/*
 * Checks the backend's /version endpoint for the latest app release and installs an update. latest
 * parses the reply into an Info whose url feeds downloadAndInstall. That method queues the file
 * with DownloadManager, polls its status and opens the package installer. Both run on the IO
 * dispatcher and map any exception to null or false.
 */
package com.tallenia.talk.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdate {
    private val http = OkHttpClient()

    data class Info(val code: Int, val name: String, val url: String)

    /** Latest published version from the backend, or null on failure. */
    suspend fun latest(): Info? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder().url("${Server.baseUrl}/version").build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A missing body, bad JSON or network error throws here, and runCatching turns it
                // into null; missing fields become 0, an empty string or "/app".
                val json = JSONObject(resp.body!!.string())
                Info(
                    code = json.optInt("code"),
                    name = json.optString("name"),
                    url = json.optString("url", "/app"),
                )
            }
        }.getOrNull()
    }

    /** Downloads the APK via DownloadManager and opens the package installer. */
    suspend fun downloadAndInstall(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // An address starting with http is kept as is; a relative one, such as the default
            // /app, is appended to Server.baseUrl.
            val full = if (url.startsWith("http")) url else Server.baseUrl + url
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(full))
                .setTitle("QuickChat")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "QuickChat-update.apk")
            val id = dm.enqueue(request)

            // Poll for completion (about three minutes).
            repeat(360) {
                // If no row matches, status is -1, which hits no branch below, so polling goes on.
                val status = dm.query(DownloadManager.Query().setFilterById(id)).use { c ->
                    if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val apk = dm.getUriForDownloadedFile(id) ?: return@withContext false
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and
                        // the read grant lets the installer open the download's URI.
                        context.startActivity(intent)
                        return@withContext true
                    }
                    DownloadManager.STATUS_FAILED -> return@withContext false
                }
                delay(500)
            }
            // Reached when the download is still pending or running after 360 polls 500 ms apart;
            // the queued download is left in place.
            false
        }.getOrDefault(false)
    }
}
