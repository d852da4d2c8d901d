package com.tallenia.talk.call

// Default content type of a lazy list item: null for every item.
object NullContentType : Function1<Any?,Void?> {
    /**
     * Every item gets the same null type, whatever its value.
     */
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
