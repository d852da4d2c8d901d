package com.tallenia.talk.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tallenia.talk.data.AppUser

/** Picks [u] for the new group, or unpicks it; matched by uid, so one person is never picked twice. */
internal class NewGroupPickAction(
    private val u: AppUser,
    private val picked: SnapshotStateList<AppUser>,
) : () -> Unit {
    override fun invoke() {
        if (picked.any { it.uid == u.uid }) picked.removeAll { it.uid == u.uid } else picked.add(u)
    }
}
