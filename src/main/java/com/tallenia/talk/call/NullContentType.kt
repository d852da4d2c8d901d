package com.tallenia.talk.call

// Default content type of a lazy list item: null for every item.
object NullContentType : (Any?) -> Void? {
    /**
     * Every item gets the same null type, whatever its value.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
