package com.tallenia.talk.ui

import android.media.MediaMetadataRetriever
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Caches the real duration (ms) of each voice-note URL, read once from its metadata. */
object VoiceDurations {
    private val cache = mutableStateMapOf<String, Int>()

    /** Known duration in ms, or null if not fetched yet. */
    fun get(url: String): Int? = cache[url]

    suspend fun fetch(url: String) {
        if (cache.containsKey(url)) return
        // Reading metadata from a URL can block, so it runs on the IO dispatcher.
        val ms = withContext(Dispatchers.IO) {
            runCatching {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(url, HashMap())
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
                } finally { mmr.release() }
            }.getOrDefault(0)
        }
        // A failed or zero-length read is not cached, so a later fetch tries the same URL again.
        if (ms > 0) cache[url] = ms
    }
}
