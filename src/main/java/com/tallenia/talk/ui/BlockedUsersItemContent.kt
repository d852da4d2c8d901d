/*
 * Renders one row of a lazy list of user ids, and its button launches Chats.setBlocked(uid,
 * false). Names are read from a snapshot state map, so a name written there later recomposes the
 * row and replaces the uid fallback. The unblock call runs in the coroutineScope passed in, not in
 * a scope tied to the row.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.tallenia.talk.data.Chats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockedUsersItemContent(
    val items: List<String>,
    val names: SnapshotStateMap<String, String>,
    val coroutineScope: CoroutineScope,
    val t: Str
) {
    // One row of the blocked users list: avatar, name and an unblock button.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uid = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(names[uid].orEmpty(), size = 36.dp)
            Spacer(Modifier.width(10.dp))
            // The name falls back to the raw uid, while the avatar gets an empty string;
            // weight(1f) gives the text the leftover width so the button keeps its place.
            Text(names[uid] ?: uid, modifier = Modifier.weight(1f), maxLines = 1)
            // Read during composition because a CompositionLocal cannot be read inside the click
            // lambda.
            val context = LocalContext.current
            // Keyed on scope and uid, so recomposition reuses the same click lambda.
            val unblock = remember(coroutineScope, uid) {
                {
                    coroutineScope.launch {
                        // A failure is toasted; the row stays.
                        runCatching { Chats.setBlocked(uid, false) }.onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
                    }
                    // Without this the lambda would return the Job and not fit onClick's () ->
                    // Unit.
                    Unit
                }
            }
            TextButton(onClick = unblock) { Text(t.unblock) }
        }
    }
}
