package com.tallenia.talk.ui

// SharedMediaScreen.kt: default contentType of items(), null for every item.
internal object SharedMediaItemsAltNullKey : (Any?) -> Nothing? {
    /**
     * All items return null, so they share a single content type.
     */
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
