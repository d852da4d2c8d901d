/*
 * Joins a group call from an invite by starting GroupCallActivity with join = true. This happens
 * only when no group room and no one-to-one call is active. Otherwise the invite is ignored.
 */
package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.call.GroupCallActivity
import com.tallenia.talk.call.GroupInvite
import kotlinx.coroutines.flow.FlowCollector

class AppNavGroupInviteCollector(
    private val context: Context
) : FlowCollector<GroupInvite> {
    override suspend fun emit(value: GroupInvite) {
        if (GroupCallActivity.activeRoomId == null && CallActivity.activeCallId == null)
            GroupCallActivity.start(context, value.roomId, value.title, value.video, join = true)
    }
}
