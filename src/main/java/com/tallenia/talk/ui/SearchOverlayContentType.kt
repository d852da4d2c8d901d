package com.tallenia.talk.ui

/** Maps a row index to the `contentType` of the item at that index. */
internal class SearchOverlayContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
