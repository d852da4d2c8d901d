/*
 * Wraps the server requests for group calls: starting, joining, leaving, listing participants,
 * re-inviting, and a stream of incoming invitations. Most methods send one named request with
 * their arguments through Server, and start returns the room id that the other methods take.
 * incoming turns subscription messages into GroupInvite values.
 */
package com.tallenia.talk.call

import com.tallenia.talk.data.Server
import com.tallenia.talk.data.objects
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

object GroupCalls {
    /** Starts a group call in the chat. Returns `roomId` and whether it is video. */
    suspend fun start(chatId: String, video: Boolean): Pair<String, Boolean> {
        // The cast throws if the reply is not a JSONObject, while missing fields take the
        // optString and optBoolean defaults instead of failing.
        val r = Server.call("startGroupCall", "chatId" to chatId, "video" to video) as JSONObject
        return r.optString("roomId") to r.optBoolean("video")
    }

    /** Joins the call. */
    suspend fun join(roomId: String) {
        Server.call("joinGroupCall", "roomId" to roomId)
    }

    /** Drops out of the call. */
    fun leave(roomId: String) {
        // fire-and-forget
        Server.launch("leaveGroupCall", "roomId" to roomId)
    }

    /** Current participants as `uid` → display name. */
    suspend fun roster(roomId: String): List<Pair<String, String>> =
        Server.call("groupCallRoster", "roomId" to roomId)
            .let { it as? JSONArray }
            ?.objects()
            ?.map { it.optString("uid") to it.optString("name") }
            ?: emptyList()

    suspend fun reInvite(roomId: String, target: String) {
        // The reply is ignored, so only a failure thrown by Server.call reaches the caller.
        Server.call("reInviteGroupCall", "roomId" to roomId, "target" to target)
    }

    /**
     * Group call invitations from `me:gcalls`. Each room is emitted only once.
     */
    fun incoming(): Flow<GroupInvite> {
        // The set is created once per incoming() call and is kept for the life of the returned
        // flow, so it can grow with every new room.
        val seen = LinkedHashSet<String>()
        // A message with a data array is read as a list of invites, otherwise its single add
        // object is used, and a message with neither emits nothing. flatMapConcat keeps the
        // original order.
        return Server.subscribe("me:gcalls")
            .flatMapConcat { d ->
                (d.optJSONArray("data")?.objects()
                    ?: listOfNotNull(d.optJSONObject("add")))
                    .asFlow()
            }
            .map { o ->
                GroupInvite(
                    roomId = o.optString("roomId"), chatId = o.optString("chatId"),
                    title = o.optString("title"), callerName = o.optString("callerName"),
                    video = o.optBoolean("video"),
                )
            }
            .filter { seen.add(it.roomId) }
    }
}
