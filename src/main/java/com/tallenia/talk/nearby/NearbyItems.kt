/*
 * Draws two kinds of row for the nearby screen. The first is a full-width card for a discovered
 * peer, whose content and open action go to NearbyCardContent. The second is a chat bubble for one
 * offline message, placed and coloured by whether it is mine.
 */
package com.tallenia.talk.nearby

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tallenia.talk.ui.Str
import java.text.DateFormat
import java.util.Date

/** One discovered phone in the nearby list. */
@Composable
fun PeerItem(peer: NearbyChat.Peer, s: Str, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth()) { NearbyCardContent(peer, s, onOpen) }
}

/** One message of an offline chat: mine at the end, the peer's at the start. */
@Composable
fun PeerMessage(m: NearbyChat.Msg) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // A bubble wraps its text up to 300 dp. primaryContainer marks my messages and
        // surfaceVariant the peer's.
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(
                    if (m.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(m.text)
            // m.time is read as epoch milliseconds and shown in the device locale's short time
            // format.
            Text(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(m.time)),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
