package com.tallenia.talk.call

/** Resolves the item key against the list. */
internal class CallGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i falls outside the range of items.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
