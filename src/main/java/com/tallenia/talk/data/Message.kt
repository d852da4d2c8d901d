/*
 * Models one chat message whose optional fields decide what it carries. The flags and reaction
 * summaries below are recomputed from those fields on every access.
 */
package com.tallenia.talk.data

/** Сообщение чата. */
data class Message(
    val id: String,
    val senderId: String,
    val senderName: String,
    val text: String?,
    val imageUrl: String?,
    val fileName: String? = null,
    val size: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val contactName: String? = null,
    val contactPhone: String? = null,
    val replyToName: String? = null,
    val replyToText: String? = null,
    val album: List<String>? = null,
    val editedAt: Long? = null,
    val reactions: Map<String, List<String>>? = null,
    val replyToId: String? = null,
    val font: String? = null,
    val viewOnce: Boolean = false,
    val viewed: Boolean = false,
    val mentions: List<String>? = null,
    val sticker: String? = null,
    val system: String? = null,
    val time: Long,
) {
    val isSystem: Boolean get() = system != null
    /**
     * Both coordinates must be present; a message with only one of them is not treated as a
     * location.
     */
    val isLocation: Boolean get() = lat != null && lng != null
    val isContact: Boolean get() = contactName != null && contactPhone != null
    /**
     * An empty album list counts the same as a missing one.
     */
    val isAlbum: Boolean get() = !album.isNullOrEmpty()
    val edited: Boolean get() = editedAt != null

    /**
     * Keys with empty lists are dropped, so {"a": [u1, u2], "b": []} gives [("a", 2)]; null
     * reactions give an empty list.
     */
    val reactionCounts: List<Pair<String, Int>>
        get() = reactions?.entries?.filter { it.value.isNotEmpty() }
            ?.map { it.key to it.value.size } ?: emptyList()

    /**
     * Returns the first key whose list holds me, in map iteration order, or null if none does.
     */
    fun myReaction(me: String): String? =
        reactions?.entries?.firstOrNull { me in it.value }?.key
}
