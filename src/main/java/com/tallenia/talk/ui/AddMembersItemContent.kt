/*
 * Draws one selectable member row in a lazy list. The item at the given index supplies the uid and
 * name. Tapping the row toggles that uid in the shared picked list, and the same list decides
 * whether the check icon shows.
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * LazyList 각 항목을 그리는 **`@Composable` 람다 클래스**.
 * 항목은 (uid, 이름) 쌍이며, 행을 누르면 [picked]에서 해당 uid의 선택을 토글한다.
 */
internal class AddMembersItemContent(
    private val items: List<Pair<String, String>>,
    private val picked: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val (uid, name) = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // For example, with picked = [a], tapping a's row empties the list and tapping
                    // b's row makes it [a, b].
                    if (picked.contains(uid)) {
                        picked.remove(uid)
                    } else {
                        picked.add(uid)
                    }
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name the leftover width, which keeps the icon at the row's end.
            Text(name, Modifier.weight(1f))
            // Reading picked here makes each toggle recompose the row and show or hide the icon.
            if (picked.contains(uid)) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
