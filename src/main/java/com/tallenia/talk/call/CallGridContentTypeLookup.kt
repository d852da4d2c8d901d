package com.tallenia.talk.call

/** Resolves the content type against the list. */
internal class CallGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type from the function is passed through unchanged.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
