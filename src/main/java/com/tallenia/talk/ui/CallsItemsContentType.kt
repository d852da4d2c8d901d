package com.tallenia.talk.ui

class CallsItemsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Any?) -> Any? {

    /**
     * p1 must be a Number index within items, else this throws.
     */
    override fun invoke(p1: Any?): Any? {
        return invoke((p1 as Number).toInt())
    }
    fun invoke(i: Int): Any? {
        return this.contentType(this.items[i])
    }
}
