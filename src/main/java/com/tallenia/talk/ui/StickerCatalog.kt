/*
 * Scans the app's "stickers" asset folder once and keeps the filtered, sorted list in memory. Both
 * lookups read that cached list.
 */
package com.tallenia.talk.ui

import android.content.Context

object StickerCatalog {

    data class Sticker(
        val id: String,
        val asset: String,
        val animated: Boolean,
    )

    /**
     * Two threads on a first call may both scan, and the last assignment wins.
     */
    @Volatile
    private var cache: List<Sticker>? = null

    fun all(context: Context): List<Sticker> {
        cache?.let { return it }
        // A failed or null listing becomes an empty list. That empty list is cached too, so the
        // folder is not scanned again.
        val result = runCatching {
            context.assets.list("stickers")
                ?.mapNotNull { name ->
                    val id = name.substringBeforeLast('.')
                    // "wave.json" gives an animated sticker with id "wave". Other extensions are
                    // dropped.
                    when {
                        name.endsWith(".json") -> Sticker(id, "stickers/$name", true)
                        name.endsWith(".png") || name.endsWith(".webp") ->
                            Sticker(id, "stickers/$name", false)
                        else -> null
                    }
                }
        }.getOrNull().orEmpty()
        // Animated stickers come first, then each group is ordered by id.
        val sorted = result.sortedWith(
            compareByDescending<Sticker> { it.animated }.thenBy { it.id },
        )
        cache = sorted
        return sorted
    }

    fun exists(context: Context, id: String): Boolean = all(context).any { it.id == id }
}
