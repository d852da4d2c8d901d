package com.tallenia.talk.ui

/**
 * Maps an index, given as any Number, to its item's key.
 */
class ChatItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
