/*
 * Function object that ignores its argument and always returns null.
 */
package com.tallenia.talk.ui

private object UserSearchNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
