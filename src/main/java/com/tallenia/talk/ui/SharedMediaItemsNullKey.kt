package com.tallenia.talk.ui

// The default contentType of items(), null for every item.
internal object SharedMediaItemsNullKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
