/*
 * Turns each incoming CallInfo into an incoming-call CallActivity. Calls from blocked users are
 * skipped, and so is any call that arrives while another call is active.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.data.CallInfo
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class AppNavCallCollector(
    private val scope: CoroutineScope,
    private val context: Context
) : FlowCollector<CallInfo> {
    override suspend fun emit(value: CallInfo) {
        // If reading the blocked set fails, an empty set is used, so the call still rings.
        val blocked = scope.runCatching { Chats.blocked().first() }.getOrDefault(emptySet())
        if (value.callerId in blocked) return
        // A second call that arrives during an active one is dropped, not queued.
        if (CallActivity.activeCallId == null) CallActivity.start(context, value.id, outgoing = false, video = value.video, peerName = value.callerName)
    }
}
