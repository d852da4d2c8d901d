/*
 * Function object that ignores its argument and always returns null.
 */
package com.tallenia.talk.ui

internal object BlockedUsersDefaultKey : (Any?) -> Any? {
    override fun invoke(v: Any?) = null
}
