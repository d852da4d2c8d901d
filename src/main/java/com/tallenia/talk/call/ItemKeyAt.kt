package com.tallenia.talk.call

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(val key: Function1<Any?,Any?>, val items: List<Any?>) : Function1<Int,Any?> {
    override fun invoke(p1: Int): Any? {
        // The index must be within items, or the lookup throws.
        return key(items[p1])
    }
}
