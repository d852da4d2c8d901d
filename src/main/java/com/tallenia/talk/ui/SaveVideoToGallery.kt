/*
 * Streams a video URL into public Movies storage on the IO dispatcher, naming the file after the
 * current time and the URL's extension. Any failure along the way gives false instead of throwing.
 */
package com.tallenia.talk.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads [url] off the main thread into the gallery's Movies; true on success. */
suspend fun saveVideoToGallery(context: Context, url: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // The extension is the text after the last '.', minus any query: "clip.mov?x=1" gives
        // "mov", and a URL ending in '.' falls back to "mp4".
        val name = "QuickChat_${System.currentTimeMillis()}.${url.substringAfterLast('.').substringBefore('?').ifEmpty { "mp4" }}"
        val out = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
            }
            val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).apply { mkdirs() }
            File(dir, name).outputStream()
        }
        // use closes both streams, even when the copy fails.
        out.use { o -> URL(url).openStream().use { it.copyTo(o) } }
        true
    }.getOrDefault(false)
}
