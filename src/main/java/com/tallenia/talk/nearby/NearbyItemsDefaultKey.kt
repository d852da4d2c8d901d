package com.tallenia.talk.nearby

/**
 * Default content type for nearby list items: every item has none.
 */
internal val NearbyItemsDefaultKey: (Any?) -> Any? = { null }
