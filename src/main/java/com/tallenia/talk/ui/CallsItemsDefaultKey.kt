/*
 * Maps every item to a null key, ignoring the item.
 */
package com.tallenia.talk.ui

object CallsItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
