/*
 * Maps each upstream JSON event to a Chat parsed from its "data" object.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ChatMapFlow(private val upstream: Flow<JSONObject>) : Flow<Chat?> {
    /**
     * A missing or non-object "data" emits null.
     */
    override suspend fun collect(collector: FlowCollector<Chat?>) = upstream.collect { json ->
        collector.emit(json.optJSONObject("data")?.toChat())
    }
}
