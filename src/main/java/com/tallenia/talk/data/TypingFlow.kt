package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the "name" of the "add" object while its "typing" flag is set, otherwise null. */
internal class TypingFlow(private val source: Flow<Any?>) : Flow<String?> {
    /**
     * Each collect call gets its own TypingCollector, and every upstream value produces exactly
     * one emission.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(TypingCollector(collector))
}
