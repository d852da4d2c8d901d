/*
 * Content-type function that ignores its item and always returns null.
 */
package com.tallenia.talk.ui

internal object GroupInfoNoKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
