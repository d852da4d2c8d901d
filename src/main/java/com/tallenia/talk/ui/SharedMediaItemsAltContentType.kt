package com.tallenia.talk.ui

// Maps each grid index to the content type of the item at that index.
internal class SharedMediaItemsAltContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Items with equal content types may reuse each other's composed cells.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
