// The chat-server replacement's one-to-one calls and group calls (as call/Calls.kt and call/GroupCalls.kt
// call them).
package com.tallenia.talk.server

import org.json.JSONArray
import org.json.JSONObject

private val TERMINAL = setOf("declined", "missed", "ended", "busy", "cancelled")

private fun ChatServer.callOf(r: Req): Call = calls[r.str("callId")]?.takeIf { it.side(r.me) != null } ?: fail("not_found")

/** An active room whose chat holds me. */
private fun ChatServer.roomOf(r: Req): Room =
    rooms[r.str("roomId")]?.takeIf { !it.ended && r.me in members(it) } ?: fail("not_found")

private fun ChatServer.invite(rm: Room, uid: String) {
    rm.invites += uid
    emit("me:gcalls", "add", inviteJson(rm), listOf(uid))
    notify(uid, "type" to "group_call", "roomId" to rm.id, "title" to (chats[rm.chatId]?.title ?: ""), "video" to rm.video)
}

internal fun ChatServer.callOps() {
    op("startCall") { r ->
        val callee = r.str("calleeId")
        val video = r.bool("video")
        if (callee == r.me || callee !in users) fail("not_found")
        val c = Call(hex(), r.me, users.getValue(r.me).name, callee, users.getValue(callee).name, video, now())
        calls[c.id] = c
        callLog += LogEntry(c, r.me, c.status)
        callLog += LogEntry(c, callee, c.status)
        notify(callee, "type" to "call", "callId" to c.id, "callerName" to c.callerName, "video" to video)
        emit("me:calls", "add", callJson(c, false), listOf(callee))
        refresh("call:${c.id}", c.parties)
        c.id
    }
    op("setCallStatus") { r ->
        val c = callOf(r)
        val s = r.str("status")
        if (!c.ended) {
            c.status = s
            if (s != "ringing" && s !in TERMINAL) c.answered = true
            // A call its caller ends before any answer is a missed call for the callee.
            val missed = r.me == c.callerId && !c.answered && (s == "cancelled" || s == "ended")
            for (e in callLog) if (e.call === c) e.status = if (missed && e.uid == c.calleeId) "missed" else s
            if (s in TERMINAL) {
                emit("call:${c.id}", "data", callJson(c, true), c.parties)
                c.ended = true
                notify(c.calleeId, "type" to "call_end", "callId" to c.id)
            }
            refresh("call:${c.id}", c.parties)
            refresh("me:calls", listOf(c.calleeId))
        }
        null
    }
    op("callHistory") { r ->
        JSONArray(callLog.filter { it.uid == r.me }.reversed().map { e ->
            val c = e.call
            val out = c.callerId == r.me
            JSONObject().put("id", c.id).put("peerId", if (out) c.calleeId else c.callerId)
                .put("peerName", if (out) c.calleeName else c.callerName).put("outgoing", out)
                .put("video", c.video).put("status", e.status).put("createdAt", c.createdAt)
        })
    }
    op("clearCallHistory") { r -> callLog.removeAll { it.uid == r.me }; null }
    op("setOffer") { r -> val c = callOf(r); c.offer = r.str("sdp"); refresh("call:${c.id}", c.parties); null }
    op("setAnswer") { r ->
        val c = callOf(r)
        c.answer = r.str("sdp"); c.answered = true
        refresh("call:${c.id}", c.parties); null
    }
    op("addCandidate") { r ->
        val c = callOf(r)
        val cand = r.j.opt("candidate") as? JSONObject ?: fail("bad_request")
        val side = c.side(r.me)!!
        c.cands.getValue(side).put(cand)
        emit("cand:${c.id}:$side", "add", cand, c.parties); null
    }

    op("startGroupCall") { r ->
        val c = chatOf(r)
        val video = r.bool("video")
        val rm = rooms.values.find { it.chatId == c.id && !it.ended } ?: Room("r" + hex(), c.id, video, r.me).also { rm ->
            rooms[rm.id] = rm
            for (u in c.members - r.me) invite(rm, u)
        }
        JSONObject().put("roomId", rm.id).put("video", rm.video)
    }
    op("joinGroupCall") { r ->
        val rm = roomOf(r)
        rm.participants[r.me] = users.getValue(r.me).name
        rm.invites -= r.me
        refresh("room:${rm.id}", members(rm)); null
    }
    op("leaveGroupCall") { r ->
        val rm = rooms[r.str("roomId")] ?: fail("not_found")
        if (rm.participants.remove(r.me) != null) {
            if (rm.participants.isEmpty()) {
                rm.ended = true
                val invited = rm.invites.toList()
                rm.invites.clear()
                refresh("me:gcalls", invited)
                for (u in invited) notify(u, "type" to "group_call_end", "roomId" to rm.id)
            }
            refresh("room:${rm.id}", members(rm))
        }
        null
    }
    op("groupCallRoster") { r ->
        val rm = roomOf(r)
        JSONArray((members(rm) - rm.participants.keys - r.me).map { u ->
            JSONObject().put("uid", u).put("name", users[u]?.name ?: chats[rm.chatId]?.names?.get(u) ?: "")
        })
    }
    op("reInviteGroupCall") { r ->
        val rm = roomOf(r)
        invite(rm, r.str("target").takeIf { it in members(rm) } ?: fail("not_found")); null
    }
    op("roomSignal") { r ->
        val rm = roomOf(r)
        val to = r.str("to").takeIf { it in members(rm) } ?: fail("not_found")
        val signal = JSONObject().put("from", r.me).put("type", r.str("type")).put("sdp", r.optStr("sdp"))
            .put("candidate", r.j.opt("candidate") as? JSONObject)
        val topic = "rtc:${rm.id}:$to"
        if (conns.values.any { it.uid == to && topic in it.topics }) emit(topic, "add", signal, listOf(to))
        else rm.signals.getOrPut(to) { JSONArray() }.put(signal)
        null
    }
}
