/*
 * Turns an index into its item's key using the key function.
 */
package com.tallenia.talk.nearby

internal class NearbyItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
