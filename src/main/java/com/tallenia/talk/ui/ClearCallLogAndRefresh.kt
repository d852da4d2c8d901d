package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tallenia.talk.call.Calls
import kotlinx.coroutines.CancellationException

internal suspend fun clearCallLogAndRefresh(
    t: Str,
    callsRefreshKey: MutableState<Int>,
    context: Context
) {
    // A failure is toasted and the refresh key keeps its value; cancellation goes on.
    val ok = runCatching { Calls.clearHistory() }
        .onFailure { e -> if (e is CancellationException) throw e; friendlyError(e)?.let { toast(context, it) } }.isSuccess
    if (ok) {
        callsRefreshKey.value = callsRefreshKey.value + 1
        toast(context, t.callLogCleared)
    }
}
