/*
 * Turns a per-user content-type function into a per-index lookup over items.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.AppUser

private class UserSearchContentTypeLookup(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
