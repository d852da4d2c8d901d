package com.tallenia.talk.call

import com.tallenia.talk.data.CallInfo
import com.tallenia.talk.data.CallLogEntry
import com.tallenia.talk.data.Server
import com.tallenia.talk.data.objects
import com.tallenia.talk.data.toCall
import com.tallenia.talk.data.toCallLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import org.json.JSONArray

/** Call requests and call history, backed by the server. */
object Calls {
    /** Starts an audio/video call on the server. Returns the callId. */
    suspend fun startCall(calleeId: String, calleeName: String, video: Boolean): String =
        Server.call(
            "startCall", "calleeId" to calleeId, "video" to video
        ) as String

    // Remembers the most recent 200 call ids; true only the first time an id is seen.
    private val rung = linkedSetOf<String>()
    /**
     * incoming() calls this only after its status check, so updates that are not ringing never
     * take one of the 200 slots.
     */
    internal fun markRung(id: String): Boolean {
        // Adding an id already present returns false and keeps its old position, so the order
        // stays by first sighting.
        val fresh = rung.add(id)
        // The set keeps insertion order, so first() is the oldest id: the 201st new id evicts the
        // earliest. An evicted id counts as fresh again.
        if (fresh) while (rung.size > 200) rung.remove(rung.first())
        return fresh
    }

    /** Incoming `ringing` calls, at most once per call id (see [markRung]). */
    fun incoming(): Flow<CallInfo> =
        Server.subscribe("me:calls")
            // A full update lists every call under "data"; otherwise a single "add".
            .flatMapConcat { patch ->
                (patch.optJSONArray("data")?.objects()
                    ?: listOfNotNull(patch.optJSONObject("add"))
                ).map { it.toCall() }.asFlow()
            }
            .filter { it.status == "ringing" && markRung(it.id) }

    /** One call's state — null when an update carries no data. */
    fun call(id: String): Flow<CallInfo?> =
        Server.subscribe("call:$id").map { patch ->
            patch.optJSONObject("data")?.toCall()
        }

    /** Sets a call's status on the server. */
    fun setStatus(id: String, status: String) {
        // Returns nothing, so the caller gets no result or confirmation back.
        Server.launch("setCallStatus", "callId" to id, "status" to status)
    }

    /** The user's call history, fetched on demand. */
    suspend fun history(): List<CallLogEntry> =
        (Server.call("callHistory") as? JSONArray)
            ?.objects()?.map { it.toCallLog() } ?: emptyList()

    /** Clears the user's call history. */
    suspend fun clearHistory() { Server.call("clearCallHistory") }
}
