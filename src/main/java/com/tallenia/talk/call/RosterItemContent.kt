/*
 * Builds one lazy-list row for a roster entry, reading the uid and name pair at the given index
 * from items and passing both, with the room id, context, launch scope and shared roster state, to
 * RemoveRosterEntry on tap.
 */
package com.tallenia.talk.call

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tallenia.talk.ui.Avatar

import kotlinx.coroutines.CoroutineScope

// Row of one roster entry: avatar, name and a trailing call icon. Tapping the
// row runs the entry's click handler.
internal class RosterItemContent(
    val items: List<Pair<String, String>>,
    val addScope: CoroutineScope,
    val roomId: String,
    val context: Context,
    val roster: MutableState<List<Pair<String, String>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val member = items[index]
        val uid = member.first
        // The uid only reaches the tap handler, while the name feeds both the avatar and the
        // label.
        val name = member.second
        Row(
            Modifier.fillMaxWidth().clickable {
                // Built fresh on each tap from this composition's captured values.
                RemoveRosterEntry(addScope, context, name, roomId, uid, roster).invoke()
            }.padding(
                vertical = 10.dp,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                name,
                36.dp,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the name all leftover width, pushing the icon to the row's end.
            Text(name, Modifier.weight(1f))
            // A null content description leaves the icon unannounced by accessibility services.
            Icon(Icons.Default.Call, null, tint = Color(0xFF43A047))
        }
    }
}
