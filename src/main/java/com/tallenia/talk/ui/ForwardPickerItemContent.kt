/*
 * Draws one row of a forward-target picker in a lazy list, with a selection icon, an avatar and
 * the chat's display name. Selection lives in the shared snapshot list of picked chat ids, so
 * reading it here recomposes the row when it changes. Clicks go to SelectForwardChat along with
 * the current picked flag.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tallenia.talk.data.Chat

class ForwardPickerItemContent(
    private val items: List<Chat>,
    private val fwdPicked: SnapshotStateList<String>,
    private val me: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Computed once per composition, so the icon, its tint and the click handler all see the
        // same selection state.
        val picked = fwdPicked.contains(c.id)
        scope.run {
            Row(modifier = Modifier.fillMaxWidth()
                                    .clickable(onClick = SelectForwardChat(picked, fwdPicked, c))
                                    .padding(horizontal = 0.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(if (picked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null, tint = if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(10.dp))
                // The avatar and the label both take displayName(me), so they always show the same
                // name.
                Avatar(c.displayName(me), 36.dp)
                Spacer(Modifier.width(10.dp))
                Text(c.displayName(me))
            }
        }
    }
}
