/*
 * Builds the composable body of a lazy-grid cell for one participant in a shared items list. The
 * local track is used when the participant's uid equals myUid; otherwise the remote track is
 * looked up by uid. When video is on and a track exists, that track is shown; otherwise an avatar
 * is shown. A name label sits over the bottom-left corner.
 */
package com.tallenia.talk.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tallenia.talk.ui.Avatar
import com.tallenia.talk.ui.I18n

import org.webrtc.VideoTrack

/** Renders one grid cell: the participant's video or avatar plus the name label. */
internal class CallGridItemContent(
    private val items: List<Any?>,
    private val myUid: String,
    private val localTrack: State<VideoTrack?>,
    private val remotes: State<Map<String, VideoTrack>>,
    private val video: Boolean,
    private val session: GroupCallSession,
) {
    /**
     * The index points into items, so the grid's item count must match items.size, and each entry
     * must be a Participant. Reading the two State values here ties the cell to them, so it
     * recomposes when either track changes.
     */
    val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val item = items[index] as Participant
        val isMe = item.uid == myUid
        val track = if (isMe) localTrack.value else remotes.value[item.uid]
        Box(
            Modifier
                .padding(2.dp)
                .height(220.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF1C2630)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar is used when video is off or no track is found, for example a remote uid
            // that has no entry in the remotes map.
            if (video && track != null) {
                // All cells pass the same session.eglBase.
                GroupVideoView(track, session.eglBase, isMe, Modifier.fillMaxSize())
            } else {
                // An empty name falls back to "?" so the avatar always has text.
                Avatar(item.name.ifEmpty { "?" }, 72.dp)
            }
            // Because it is declared after the video or avatar, the label is drawn on top of it.
            // Your own cell shows the localized "you" text instead of your name, and long names
            // are cut to one line with an ellipsis.
            Text(
                if (isMe) I18n.current.you else item.name,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
