package com.tallenia.talk.ui

/**
 * Key function that returns null for every item, whatever its value.
 */
object ChatItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
