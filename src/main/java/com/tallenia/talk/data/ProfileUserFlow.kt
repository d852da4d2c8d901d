package com.tallenia.talk.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each payload's "data" object to an [AppUser], or null when it is absent. */
internal class ProfileUserFlow(private val source: Flow<Any?>) : Flow<AppUser?> {
    /**
     * Each collect call wraps the collector in a new ProfileUserCollector, and upstream values are
     * mapped one at a time.
     */
    override suspend fun collect(collector: FlowCollector<AppUser?>) =
        source.collect(ProfileUserCollector(collector))
}
