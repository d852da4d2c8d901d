package com.tallenia.talk.call

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAt(val contentType: Function1<Any?,Any?>, val items: List<Any?>) : Function1<Int,Any?> {
    override fun invoke(p1: Int): Any? {
        // As with keys, an index outside items throws.
        return contentType(items[p1])
    }
}
