package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tallenia.talk.call.Calls

internal suspend fun clearCallLogAndRefresh(
    t: Str,
    callsRefreshKey: MutableState<Int>,
    context: Context
) {
    // Any failure is dropped: no toast, and the refresh key keeps its value.
    val ok = runCatching { Calls.clearHistory() }.isSuccess
    if (ok) {
        callsRefreshKey.value = callsRefreshKey.value + 1
        toast(context, t.callLogCleared)
    }
}
