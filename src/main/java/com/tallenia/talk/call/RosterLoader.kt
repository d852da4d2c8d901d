package com.tallenia.talk.call

import androidx.compose.runtime.MutableState

// Loads the roster of the room, falling back to an empty list on any failure,
// then shows the add panel.
internal suspend fun loadRoster(
    roomId: String,
    roster: MutableState<List<Pair<String, String>>>,
    showAdd: MutableState<Boolean>,
) {
    // A failed fetch leaves an empty roster rather than the previous list.
    roster.value = try {
        GroupCalls.roster(roomId)
    } catch (_: Throwable) {
        emptyList()
    }
    // Runs only after the roster is set, even after a failure.
    showAdd.value = true
}
