/*
 * Creates a group from a name and members, then leaves selection mode and opens the new chat; any
 * failure shows a toast.
 */
package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Chats

// Создаёт группу и открывает её; по ошибке — понятное сообщение.
internal suspend fun createGroupAndOpen(
    nm: String,
    mem: List<AppUser>,
    onOpen: (String) -> Unit,
    selected: SnapshotStateList<String>,
    selecting: MutableState<Boolean>,
    context: Context
) {
    // If createGroup throws, the selection stays as it was and nothing opens.
    runCatching {
        val id = Chats.createGroup(nm, mem)
        exitSelect(selected, selecting)
        onOpen(id)
    }.onFailure { e ->
        toast(context, friendlyError(e).orEmpty())
    }
}
