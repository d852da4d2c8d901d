/*
 * Draws one user row of a lazy list by index, showing an avatar, a bold name, an optional
 * @username and a check mark when that user is in the shared picked list; clicks go to a
 * NewGroupPickAction built from the same user and list.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.AppUser

private class NewGroupItemContent(
    private val items: List<AppUser>,
    private val picked: SnapshotStateList<AppUser>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val u = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(u) { NewGroupPickAction(u, picked) },
                ).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(u.name, photoUrl = u.photoUrl)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the leftover width, which keeps the check icon at
            // the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(u.name, fontWeight = FontWeight.SemiBold)
                // Whitespace-only usernames also show no second line.
                if (u.username.isNotBlank()) Text("@${u.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Matching by uid, not equality, marks the row even when the picked copy differs in
            // other fields; reading snapshot state here redraws the row when picked changes.
            if (picked.any { it.uid == u.uid }) {
                Icon(Icons.Default.CheckCircle, null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
