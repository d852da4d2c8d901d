package com.tallenia.talk.ui

// SharedMediaScreen.kt: items(contentType = ...) maps each grid index to the content type of the item at that index.
internal class SharedMediaItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Cells with equal content types can reuse each other's composition.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
