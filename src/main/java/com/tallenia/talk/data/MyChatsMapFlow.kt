/*
 * Turns each upstream JSON event into a list of Chats from its "data" array.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class MyChatsMapFlow(private val upstream: Flow<JSONObject>) : Flow<List<Chat>> {
    /**
     * A missing array still emits an empty list.
     */
    override suspend fun collect(collector: FlowCollector<List<Chat>>) = upstream.collect { json ->
        val chats = json.optJSONArray("data")?.objects() ?: emptyList()
        collector.emit(chats.map { it.toChat() })
    }
}
