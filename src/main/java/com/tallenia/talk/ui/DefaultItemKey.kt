package com.tallenia.talk.ui

// Default key for lazy list items: no explicit key
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so lazy lists fall back to position-based keys.
     */
    override operator fun invoke(input: Any?): Nothing? = null
}
