/*
 * Key function that ignores its item and always returns null.
 */
package com.tallenia.talk.ui

class NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
