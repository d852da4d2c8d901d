/*
 * Maps a list index to the content type ct gives for that item.
 */
package com.tallenia.talk.ui

internal class BlockedUsersContentTypeLookup(val ct: (Any) -> Any?, val items: List<String>) : (Int) -> Any? {
    override fun invoke(i: Int) = ct(items[i])
}
