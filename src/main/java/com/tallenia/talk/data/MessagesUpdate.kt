package com.tallenia.talk.data

import org.json.JSONObject

/** Applies one server event (full list, add, update or remove) to the current message list. */
internal suspend fun List<Message>.messagesUpdate(json: JSONObject): List<Message> = when {
    // A "data" array replaces the whole list and wins over add, update or remove.
    json.optJSONArray("data") != null -> json.optJSONArray("data")!!.objects().map { it.toMessage() }

    json.optJSONObject("add") != null -> {
        val message = json.optJSONObject("add")!!.toMessage()

        // Keeps only the 300 newest messages.
        if (any { it.id == message.id }) this else (this + message).takeLast(300)
    }

    json.optJSONObject("update") != null -> {
        val message = json.optJSONObject("update")!!.toMessage()

        // Unknown ids are ignored, not appended.
        map { if (it.id == message.id) message else it }
    }

    // Null or empty ids fall through unchanged.
    !json.isNull("remove") && json.optString("remove").isNotEmpty() -> filterNot { it.id == json.optString("remove") }

    else -> this
}
