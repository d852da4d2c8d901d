/*
 * Turns a per-user key function into a per-index lookup over items.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.AppUser

private class UserSearchKeyLookup(
    private val key: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
