package com.tallenia.talk.call

/** Nulls the item key. */
internal val CallGridNullKey: (Any?) -> Any? = { null }
