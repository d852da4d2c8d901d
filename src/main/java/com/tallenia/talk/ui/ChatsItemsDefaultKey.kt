/*
 * Gives every item a null key, whatever the item is.
 */
package com.tallenia.talk.ui

object ChatsItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
