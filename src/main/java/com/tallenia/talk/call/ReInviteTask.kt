package com.tallenia.talk.call

/** Re-invites a participant, ignoring failures. */
internal class ReInviteTask(private val roomId: String, private val uid: String) {
    suspend operator fun invoke() {
        // Any failure from reInvite is discarded, so this always returns normally.
        runCatching { GroupCalls.reInvite(roomId, uid) }
    }
}
