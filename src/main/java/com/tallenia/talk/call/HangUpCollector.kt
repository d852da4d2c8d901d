package com.tallenia.talk.call

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/** Ends the call when an update carries no data. */
internal class HangUpCollector(private val onHangUp: () -> Unit) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // A missing "data" key also counts as null and triggers the hang-up.
        if (value.isNull("data")) onHangUp()
    }
}
