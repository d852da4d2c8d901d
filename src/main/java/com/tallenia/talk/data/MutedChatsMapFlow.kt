/*
 * Re-emits each upstream JSON event as the set of strings in its "data" array.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class MutedChatsMapFlow(private val upstream: Flow<JSONObject>) : Flow<Set<String>> {
    /**
     * A missing array still emits an empty set.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) = upstream.collect { json ->
        collector.emit((json.optJSONArray("data")?.strings() ?: emptyList()).toSet())
    }
}
