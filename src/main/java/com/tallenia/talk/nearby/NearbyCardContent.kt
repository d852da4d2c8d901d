/*
 * Lays out one nearby peer as a horizontal card whose status line and trailing control are chosen
 * from the peer's connected and connecting flags. Opening a chat goes back to the caller through
 * onOpen, while connecting is started directly on the shared NearbyChat object, so it needs no
 * callback.
 */
package com.tallenia.talk.nearby

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallenia.talk.ui.Avatar
import com.tallenia.talk.ui.Str

/**
 * Card content for a discovered nearby [peer]: a row of avatar, name,
 * connection status and a chat or connect action. Choosing chat on a
 * connected peer calls [onOpen].
 */
@Composable
internal fun ColumnScope.NearbyCardContent(
    peer: NearbyChat.Peer,
    str: Str,
    onOpen: () -> Unit,
) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(peer.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name column fill the space left by the avatar and the action, pushing
        // the action to the row's end.
        Column(Modifier.weight(1f)) {
            Text(peer.name, fontWeight = FontWeight.SemiBold)
            // Only connected matters here: a peer that is still connecting keeps the nearYou text
            // and muted colour.
            Text(
                if (peer.connected) str.connected else str.nearYou,
                style = MaterialTheme.typography.labelMedium,
                color = if (peer.connected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Connected is checked first, so a peer flagged as both connected and connecting shows the
        // chat button, not the spinner.
        if (peer.connected) {
            Button(onClick = onOpen) { Text(str.chatVerb) }
        } else if (peer.connecting) {
            CircularProgressIndicator(Modifier.size(28.dp))
        } else {
            // The caller is not told when this connect is requested.
            OutlinedButton(onClick = { NearbyChat.connect(peer.id) }) {
                Text(str.connect)
            }
        }
    }
}
