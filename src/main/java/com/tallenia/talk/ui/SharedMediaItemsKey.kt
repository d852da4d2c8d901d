package com.tallenia.talk.ui

// Maps each grid index to the key of the item at that index.
internal class SharedMediaItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must lie within items, and the key function must return unique keys.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
