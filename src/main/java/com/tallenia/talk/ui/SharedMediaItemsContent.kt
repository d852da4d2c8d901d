/*
 * Builds each cell of a shared-media grid from a list of chat messages, shaped to fit the function
 * form that LazyGridScope.items() expects for its item content. The grid index picks a message
 * from items, while the click handler writes that message's position in mediaItems into the shared
 * viewerStart state, so both lists must be built from the same message objects. The composable
 * cell lambda is called through invoke, which passes the caller's composer and change flags.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

// Item content of LazyGridScope.items() for the media grid.
internal class SharedMediaItemsContent(
    private val items: List<Message>,
    private val mediaItems: List<Message>,
    private val viewerStart: MutableState<Int?>
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {

    // One grid cell: a square thumbnail that opens the viewer at the message's position among the
    // media items, with a play icon over videos. Messages without an image url show nothing.
    private val cell: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val link = items[index]
        val url = link.imageUrl
        if (url != null) {
            // Finds the first equal message, or -1 if none; for example, items [text, photoA,
            // photoB] with mediaItems [photoA, photoB] gives 1 for grid index 2.
            val mediaIndex = mediaItems.indexOf(link)
            // Keyed on mediaIndex, so recompositions reuse one click action until the message's
            // media position changes.
            val openViewer = remember(mediaIndex) { SetViewerStartAction(mediaIndex, viewerStart) }
            // Padding comes before clip, background and clickable, so the 3dp margin stays outside
            // the rounded, tappable square.
            Box(
                modifier = Modifier
                    .padding(3.dp)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = openViewer),
                contentAlignment = Alignment.Center
            ) {
                // Crop fills the whole square and cuts off whatever overflows it.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Drawn after the image, so the icon sits on top, centred by the Box.
                if (Chats.isVideo(url)) {
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }

    // The compiled composable lambda takes the caller's composer and change flags as trailing arguments.
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        (cell as (LazyGridItemScope, Int, Composer, Int) -> Unit)(scope, index, composer, changed)
    }
}
