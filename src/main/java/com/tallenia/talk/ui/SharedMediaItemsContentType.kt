package com.tallenia.talk.ui

// Maps each grid index to the content type of the item at that index.
internal class SharedMediaItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Cells with equal content types can reuse each other's composition.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
