/*
 * Adapts a raw payload stream for an AppUser collector, forwarding one converted "data" object per
 * payload, or null when absent.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ProfileUserCollector(
    private val collector: FlowCollector<AppUser?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit((value as JSONObject).optJSONObject("data")?.toUser())
    }
}
