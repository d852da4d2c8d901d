package com.tallenia.talk.call

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items, or the lookup throws.
        return key(items[index])
    }
}
