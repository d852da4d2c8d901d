/*
 * Converts each JSONObject payload's "data" array into a uid-keyed map of (deliveredAt, readAt)
 * pairs for the downstream collector.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ReceiptsCollector(
    private val collector: FlowCollector<Map<String, Pair<Long, Long>>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
            (value as JSONObject).optJSONArray("data")?.objects().orEmpty().associate {
                // optLong turns an absent timestamp into 0.
                it.optString("uid") to
                    (it.optLong("deliveredAt") to it.optLong("readAt"))
            }
        )
    }
}
