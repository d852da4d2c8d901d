/*
 * Shows chat media full screen in a dialog. A horizontal pager holds one page per URL, and each
 * page draws a still image until a video's play button is tapped; only then does it build a
 * VideoPage with its own ExoPlayer. A top bar closes the dialog and, for the page now showing,
 * offers to save a video in a coroutine tied to the viewer's composition. Bubbles reach this
 * viewer through LocalOpenMedia when a chat provides it.
 */
package com.tallenia.talk.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.launch

/** Opens a chat picture or video in the viewer; null outside a chat (the bubble then hands it to the system). */
val LocalOpenMedia = compositionLocalOf<((String) -> Unit)?> { null }

/** Swipeable full-screen viewer over the chat's pictures and videos (as SharedMediaScreen's), videos played in-app. */
@Composable
fun MediaViewer(urls: List<String>, start: Int, onDismiss: () -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The start page is clamped into the list. With 5 URLs, a start of 7 opens page 4 and
            // -1 opens page 0. With no URLs the upper bound is floored at 0, so the clamp still
            // has a valid range.
            val pager = rememberPagerState(start.coerceIn(0, (urls.size - 1).coerceAtLeast(0))) { urls.size }
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                val url = urls[page]
                // Keyed by the page's URL, so a page starts on its picture and no player exists
                // until the user asks for one.
                var playing by remember(url) { mutableStateOf(false) }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (playing) VideoPage(url)
                    else AsyncImage(url, t.image, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    // The play overlay appears only for videos that are not yet playing; tapping
                    // it swaps the image for VideoPage.
                    if (Chats.isVideo(url) && !playing) IconButton({ playing = true }) { FullscreenPlay() }
                }
            }
            Row(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(6.dp)) {
                IconButton(onDismiss) { Icon(Icons.Default.Close, t.back, tint = Color.White) }
                // getOrNull covers an empty list, where currentPage is still 0. The !! below
                // relies on the button being offered only when Chats.isVideo accepts a non-null
                // URL.
                val url = urls.getOrNull(pager.currentPage)
                // Launched in the viewer's remembered scope, which ends with the viewer's
                // composition.
                if (Chats.isVideo(url)) IconButton({ scope.launch { saveVideoAndToast(ctx, url!!, t) } }) {
                    Icon(Icons.Default.Download, t.saveVideo, tint = Color.White)
                }
            }
        }
    }
}

@Composable
private fun VideoPage(url: String) {
    val ctx = LocalContext.current
    // One player per URL: it is built, given the video, prepared and set to play as soon as it is
    // ready, once for as long as the URL stays the same.
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply { setMediaItem(MediaItem.fromUri(url)); prepare(); playWhenReady = true }
    }
    // Keyed by the player, so a new URL's player gets its own effect; the value of
    // VideoPlayerRelease(player) is the effect's disposal result.
    DisposableEffect(player) { VideoPlayerRelease(player) }
    // The factory makes the SurfaceView once and hands it to the player as its video output; with
    // no update block, recompositions don't rebind it.
    AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
}
