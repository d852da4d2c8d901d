/*
 * Wraps a raw payload flow so that each collection sends every value through a ReceiptsCollector,
 * producing one map per payload.
 */
package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits receipts as uid → (deliveredAt, readAt). */
internal class ReceiptsFlow(private val source: Flow<Any?>) :
    Flow<Map<String, Pair<Long, Long>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Pair<Long, Long>>>) =
        source.collect(ReceiptsCollector(collector))
}
