package com.tallenia.talk.ui

// The default contentType of items(), null for every item.
internal object SharedMediaItemsAltNullKey : (Any?) -> Nothing? {
    /**
     * All items return null, so they share a single content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
