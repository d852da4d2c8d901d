/*
 * Maps a list index to the key k gives for that item.
 */
package com.tallenia.talk.ui

internal class BlockedUsersKeyLookup(val k: (Any) -> Any, val items: List<String>) : (Int) -> Any {
    override fun invoke(i: Int) = k(items[i])
}
