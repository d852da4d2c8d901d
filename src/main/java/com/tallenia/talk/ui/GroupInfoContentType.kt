/*
 * Applies contentType to the entry at an index; an out-of-range index throws.
 */
package com.tallenia.talk.ui

internal class GroupInfoContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
