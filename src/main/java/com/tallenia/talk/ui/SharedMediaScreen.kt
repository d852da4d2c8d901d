/*
 * Shows a chat's shared media in two tabs, with a full-screen swipeable viewer. SharedMediaScreen
 * loads the chat's media messages once per chatId. It splits them by URL type into a photo/video
 * list and a file list, then draws either an adaptive thumbnail grid or a one-column file list for
 * the selected tab. Tapping a thumbnail stores its index in viewerStart, which opens a dialog
 * pager over that same photo/video list, and clearing viewerStart closes it. Files and videos are
 * handed to whichever app answers an ACTION_VIEW intent.
 */
package com.tallenia.talk.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/** Shared photos, videos and files of a chat, with a swipeable
 *  full-screen viewer for photos and videos. */
@Composable
fun SharedMediaScreen(chatId: String, onBack: () -> Unit) {
    val S = I18n.current
    val context = LocalContext.current
    // produceState starts from an empty list and reruns when chatId changes. Any exception from
    // chatMedia becomes an empty list, so a failed load looks the same as a chat with no media.
    val media by produceState<List<Message>>(emptyList(), chatId) {
        value = runCatching { Chats.chatMedia(chatId) }.getOrDefault(emptyList())
    }
    // A message becomes a thumbnail only when it has a URL that Chats classifies as image or
    // video. A message with a null URL, or one matching none of the three checks, appears in
    // neither tab.
    val images = media.filter { it.imageUrl != null && (Chats.isImage(it.imageUrl) || Chats.isVideo(it.imageUrl)) }
    val files = media.filter { it.imageUrl != null && Chats.isFile(it.imageUrl) }
    // Tab selection lives only in this composition and is not tied to chatId.
    var tab by remember { mutableStateOf(0) }         // 0 = photos/videos, 1 = files
    // Null means the viewer is closed; otherwise it is the index in images of the page the viewer
    // opens on.
    var viewerStart by remember { mutableStateOf<Int?>(null) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(S.sharedMedia) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, S.back) } },
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MediaTab(S.tabPhotosVideos, tab == 0) { tab = 0 }
                MediaTab(S.tabFiles, tab == 1) { tab = 1 }
            }

            val list = if (tab == 0) images else files
            // Both tabs share one empty state with the same texts, so it does not say which tab is
            // empty.
            if (list.isEmpty()) {
                EmptyState(S.sharedMedia, S.noSharedMedia)
            } else if (tab == 0) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                ) {
                    // Message ids serve as lazy-grid keys, so they must be unique within the list,
                    // because a lazy grid rejects duplicate keys.
                    items(images, key = { it.id }) { m ->
                        val url = m.imageUrl!!
                        Box(Modifier.padding(4.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).clickable {
                            // The tapped message's position in images is also its pager page, so
                            // the viewer opens on the thumbnail that was tapped.
                            viewerStart = images.indexOf(m)      // swipeable viewer over images+videos
                        }) {
                            AsyncImage(model = url, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            // A video cell shows whatever AsyncImage loads from the video URL,
                            // with a play mark centred over it.
                            if (Chats.isVideo(url)) FullscreenPlay(Modifier.align(Alignment.Center))
                        }
                    }
                }
            } else {
                // A single fixed column turns the grid into a plain vertical list of file rows.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(1),
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                ) {
                    items(files, key = { it.id }) { f ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable {
                                    // If no app can open the URL, or anything else throws, the
                                    // error is dropped and the tap does nothing.
                                    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(f.imageUrl))) }
                                    catch (_: Throwable) {}
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("📄", fontSize = 28.sp)
                            Spacer(Modifier.width(12.dp))
                            // The weight lets the name and size take the width left after the
                            // icon, so a long name wraps within two lines instead of pushing the
                            // row wider.
                            Column(Modifier.weight(1f)) {
                                // The name it was sent with; without one, the last path segment without its
                                // query, so "…/docs/report.pdf?sig=x" shows "report.pdf".
                                Text(f.fileName ?: f.imageUrl!!.substringAfterLast('/').substringBefore('?'),
                                    style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                                Text(f.formatBytes(), style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }

    // Swipeable full-screen viewer (images and videos).
    viewerStart?.let { start ->
        Dialog(
            onDismissRequest = { viewerStart = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // usePlatformDefaultWidth = false lets this black box cover the whole screen instead
            // of the usual dialog width.
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The start index is clamped to a valid page: with 3 images, a start of 5 opens
                // page 2. With no images the upper bound would be -1, so it is raised to 0,
                // because coerceIn throws when min exceeds max. pageCount reads images.size on
                // each call, so the pager follows the current list.
                val pager = rememberPagerState(
                    initialPage = start.coerceIn(0, (images.size - 1).coerceAtLeast(0)),
                    pageCount = { images.size },
                )
                HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                    val url = images[page].imageUrl ?: return@HorizontalPager
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        AsyncImage(model = url, contentDescription = null,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        // On a video page the image stays as a still, and a play button over it
                        // sends the URL to the system player.
                        if (Chats.isVideo(url)) {
                            // Videos open in the system player.
                            IconButton(onClick = {
                                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                catch (_: Throwable) {}
                            }) { FullscreenPlay() }
                        }
                    }
                }
                // The close button is drawn after the pager so it sits on top of it.
                // statusBarsPadding keeps it clear of the status bar.
                IconButton(
                    onClick = { viewerStart = null },
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(6.dp),
                ) { Icon(Icons.Default.Close, S.back, tint = Color.White) }
            }
        }
    }
}

/**
 * Draws one pill-shaped tab whose colours and weight reflect selection. RoundedCornerShape(50)
 * rounds by half the height. The selected tab uses primary with onPrimary text in semibold, and
 * the other uses surfaceVariant with onSurface text.
 */
@Composable
private fun MediaTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
