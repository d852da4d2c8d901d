/*
 * Resolves an index to a key by applying key to the entry there.
 */
package com.tallenia.talk.ui

internal class GroupInfoItemKey(
  private val key: (Any?) -> Any,
  private val items: List<String>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
