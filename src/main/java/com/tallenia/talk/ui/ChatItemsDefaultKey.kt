package com.tallenia.talk.ui

/**
 * Returns null for every item, whatever the argument.
 */
object ChatItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
