package com.tallenia.talk.call

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // As with keys, an index outside items throws.
        return contentType(items[index])
    }
}
