package com.tallenia.talk.ui

class ChatsItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : (Any?) -> Any? {

    /**
     * index must be a Number within items, else this throws.
     */
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }
    fun invoke(i: Int): Any {
        return this.key(this.items[i])
    }
}
