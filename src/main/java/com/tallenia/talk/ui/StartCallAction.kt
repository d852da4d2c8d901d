package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.call.Calls
import com.tallenia.talk.data.CallLogEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts a call with the entry's peer and opens the call screen as the caller. */
internal class StartCallAction(
    private val scope: CoroutineScope,
    private val entry: CallLogEntry,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(video: Boolean) {
        scope.launch {
            runCatching {
                // If startCall throws, no call screen opens and the error is toasted.
                // CallActivity gets only the id that startCall returned.
                val id = Calls.startCall(entry.peerId, entry.peerName, video)
                CallActivity.start(context, id, true, video, entry.peerName)
            }.onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
        }
    }
}
