/*
 * Builds the per-index row lambda for the member list: each row shows the avatar, the name and an
 * admin badge, and an admin viewer also gets controls to change another member's admin status or
 * start removing them. Click handlers are wrapped in remember, so recomposition reuses them until
 * their keys change. Removal goes through the shared removeTarget state, which is handed to
 * RemoveTargetClick instead of a callback.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.Chat

// Row content for one group member, looked up by index in the lazy list.
internal fun GroupInfoItem(
  items: List<String>,
  me: String,
  onOpenProfile: (String) -> Unit,
  chat: Chat,
  t: Str,
  iAmAdmin: Boolean,
  onSetAdmin: (String, Boolean) -> Unit,
  removeTarget: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val uid = items[idx]
    val onProfileClick = remember(uid, me, onOpenProfile) { OpenProfileClick(uid, me, onOpenProfile) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onProfileClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A uid missing from memberNames falls back to an empty string, so the avatar still
        // renders.
        Avatar(chat.memberNames[uid] ?: "", photoUrl = chat.memberPhotos[uid])
        Spacer(Modifier.width(12.dp))
        // Only the viewer's own row gets the suffix, e.g. "Name" becomes "Name (you text)".
        val suffix = if (uid == me) " (${t.you})" else ""
        Text((chat.memberNames[uid] ?: "") + suffix, modifier = Modifier.weight(1f))
        // The badge is driven by chat.admins, so it also shows on the viewer's own row.
        if (uid in chat.admins) Text(t.adminBadge, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        // The controls need both conditions, so an admin never sees demote or remove buttons on
        // their own row.
        if (iAmAdmin && uid != me) {
            // The current status is a remember key below, so the handler is rebuilt whenever this
            // member is promoted or demoted.
            val isTargetAdmin = uid in chat.admins
            IconButton(
                onClick = remember(onSetAdmin, uid, isTargetAdmin) {
                    SetAdminClick(onSetAdmin, uid, isTargetAdmin)
                }
            ) { GroupInfoAdminIcon(isTargetAdmin, t) }
            IconButton(
                onClick = remember(uid) {
                    RemoveTargetClick(uid, removeTarget)
                }
            ) { Icon(Icons.Default.RemoveCircle, t.removeMember, tint = MaterialTheme.colorScheme.error) }
        }
    }
}
