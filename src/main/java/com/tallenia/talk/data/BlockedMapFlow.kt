/*
 * Turns each upstream JSON event into the set of strings in its "data" array.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class BlockedMapFlow(private val upstream: Flow<JSONObject>) : Flow<Set<String>> {
    /**
     * No array gives an empty set, and duplicate strings collapse.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) = upstream.collect { json ->
        collector.emit((json.optJSONArray("data")?.strings() ?: emptyList()).toSet())
    }
}
