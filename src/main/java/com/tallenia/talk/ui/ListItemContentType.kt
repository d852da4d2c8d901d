/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.tallenia.talk.ui

class ListItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
