package com.tallenia.talk.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class TypingCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A payload that is not a JSONObject makes this cast throw ClassCastException.
        val add = (value as JSONObject).optJSONObject("add")
        // A missing "add" object or an unset or absent "typing" flag both emit null, so every
        // payload produces exactly one emission.
        collector.emit(if (add != null && add.optBoolean("typing")) add.optString("name") else null)
    }
}
