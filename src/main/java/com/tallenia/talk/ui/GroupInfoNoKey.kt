package com.tallenia.talk.ui

/**
 * Returns null for every item, whatever is passed in.
 */
internal object GroupInfoNoKey : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
