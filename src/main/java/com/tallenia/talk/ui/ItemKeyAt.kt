/*
 * Maps an index to the key function's result for that item.
 */
package com.tallenia.talk.ui

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
