package com.tallenia.talk.ui

/**
 * Key function that ignores its argument and always returns null.
 */
object ChatItemsDefaultKeyGroup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
