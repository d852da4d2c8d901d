/*
 * Click action: re-invites one user in the background, drops them from the roster at once, and
 * toasts their name.
 */
package com.tallenia.talk.call

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Removes an invitee from the roster and confirms the re-invite. */
internal class RemoveRosterEntry(
    private val addScope: CoroutineScope, private val context: Context, private val name: String,
    private val roomId: String, private val uid: String, private val roster: MutableState<List<Pair<String, String>>>,
) : () -> Unit {
    override fun invoke() {
        // The call is not awaited, and failures are ignored.
        addScope.launch { ReInviteTask(roomId, uid)() }
        // Removes every pair whose first value equals uid.
        roster.value = roster.value.filter { it.first != uid }
        Toast.makeText(context, name, Toast.LENGTH_SHORT).show()
    }
}
