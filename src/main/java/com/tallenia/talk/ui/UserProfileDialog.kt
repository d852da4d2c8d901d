/*
 * Shows a user's profile in a modal dialog and, for another user, the photos, videos and files
 * shared in the one-to-one chat with them. UserProfileDialog shows a live profile stream when it
 * has a value and a one-off direct fetch until then. It loads the chat's media once per uid in a
 * LaunchedEffect. Two extra dialogs, a full-size photo view and a swipeable media pager, are
 * driven by nullable state: setting the value opens the dialog and clearing it to null closes it.
 * UserProfileByUsername resolves a username to a uid and then hands off to UserProfileDialog, and
 * shareProfileLink sends a profile link through the system chooser.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/** Modal user profile: big photo, name, about, and shared media / files. */
@Composable
fun UserProfileDialog(uid: String, me: String, onDismiss: () -> Unit, onOpenChat: ((String) -> Unit)? = null) {
    val s = I18n.current
    // remember(uid) keeps one flow across recompositions and re-subscribes only when uid changes;
    // the value is null until the flow first emits.
    val profile = remember(uid) { Chats.profile(uid) }.collectAsState(null)
    // This state and the two lists below are keyed on uid, so opening a different user starts them
    // again from null and empty.
    val fetched = remember(uid) { mutableStateOf<AppUser?>(null) }
    val media = remember(uid) { mutableStateOf<List<Message>>(emptyList()) }
    val files = remember(uid) { mutableStateOf<List<Message>>(emptyList()) }
    // Fallback: load the profile directly and pull this chat's shared media.
    LaunchedEffect(uid) {
        // Any exception from the direct fetch is swallowed and leaves fetched at null, so the
        // dialog shows blank fields instead of failing.
        fetched.value = runCatching { Chats.userProfile(uid) }.getOrNull()
        // When uid equals me no chat id is built, so the media and files sections stay empty and
        // hidden on your own profile.
        if (uid != me) {
            // Sorting makes the id the same whichever side opens it: me = "b" and uid = "a" give
            // "a_b", and so do me = "a" and uid = "b".
            val chatId = listOf(me, uid).sorted().joinToString("_")
            val all = runCatching { Chats.chatMedia(chatId) }.getOrDefault(emptyList())
            // Messages without a URL are dropped; images and videos share this one list, which
            // both the thumbnail grid and the pager index into.
            media.value = all.filter { it.imageUrl != null && (Chats.isImage(it.imageUrl) || Chats.isVideo(it.imageUrl)) }
            files.value = all.filter { it.imageUrl != null && Chats.isFile(it.imageUrl) }
        }
    }
    // The streamed profile wins whenever it is non-null; the direct fetch only fills in before the
    // stream emits or while it stays null.
    val user = profile.value ?: fetched.value
    val ctx = LocalContext.current
    // URL shown by the full-size photo dialog; null means that dialog is closed.
    val fullImage = remember { mutableStateOf<String?>(null) }
    // Page index the media viewer opens on; null means the viewer is closed. Unlike the state
    // above, these two are not keyed on uid.
    val viewer = remember { mutableStateOf<Int?>(null) }

    // The photo dialog is drawn whenever a URL is set; tapping the black backdrop or dismissing
    // clears it, which removes the dialog on the next recomposition.
    fullImage.value?.let { url ->
        Dialog(onDismissRequest = { fullImage.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.95f))
                    .clickable { fullImage.value = null },
                contentAlignment = Alignment.Center,
            ) {
                // Size.ORIGINAL makes Coil load the image at its own full size rather than at the
                // size of the view.
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(url).size(coil.size.Size.ORIGINAL).build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }

    // In-app photo/video viewer with swipe.
    viewer.value?.let { startIndex ->
        Dialog(onDismissRequest = { viewer.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                // The start page is clamped into 0..size-1, and to 0 for an empty list: startIndex
                // 7 with 5 items opens page 4. pageCount reads media.value, so the page count
                // follows the list.
                val pager = androidx.compose.foundation.pager.rememberPagerState(
                    initialPage = startIndex.coerceIn(0, (media.value.size - 1).coerceAtLeast(0)),
                    pageCount = { media.value.size },
                )
                androidx.compose.foundation.pager.HorizontalPager(
                    state = pager, modifier = Modifier.fillMaxSize(),
                ) { page ->
                    val mUrl = media.value[page].imageUrl ?: return@HorizontalPager
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        AsyncImage(
                            model = ImageRequest.Builder(ctx).data(mUrl).size(coil.size.Size.ORIGINAL).build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                        // Videos are not played here: the play button passes the URL to whichever
                        // app handles ACTION_VIEW, and runCatching ignores the failure when none
                        // can.
                        if (Chats.isVideo(mUrl)) {
                            IconButton(
                                onClick = { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mUrl))) } },
                                content = { Icon(Icons.Default.PlayCircle, null, tint = Color.White, modifier = Modifier.size(64.dp)) },
                            )
                        }
                    }
                }
                // statusBarsPadding keeps the close button below the status bar in this
                // full-screen dialog.
                IconButton(onClick = { viewer.value = null },
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(6.dp)) {
                    Icon(Icons.Default.Close, s.back, tint = Color.White)
                }
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
            // Height is capped at 560dp and the column scrolls, so long media lists stay inside
            // the dialog.
            Column(
                Modifier.fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val photo = user?.photoUrl
                // The avatar is tappable only with a non-empty photo URL, and a tap opens the
                // full-size photo dialog with that URL.
                Box(Modifier.clickable(enabled = !photo.isNullOrEmpty()) { user?.photoUrl?.let { fullImage.value = it } },
                    contentAlignment = Alignment.TopStart) {
                    Avatar(user?.name ?: "", 112.dp, user?.photoUrl)
                }
                Spacer(Modifier.height(12.dp))
                Text(user?.name ?: "", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The about line and its spacer are left out entirely when it is null or empty.
                if (!user?.about.isNullOrEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(user?.about ?: "", style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                }
                Spacer(Modifier.height(4.dp))
                // The handle is always shown, as a bare "@" while no user or username is loaded.
                Text("@${user?.username ?: ""}", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary)

                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The chat button needs both a callback and another user; it passes uid back
                    // to the caller.
                    if (onOpenChat != null && uid != me) {
                        Button(onClick = { onOpenChat(uid) }) {
                            Icon(Icons.AutoMirrored.Filled.Chat, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(s.chat)
                        }
                    }
                    // Sharing needs a non-empty username, because the shared link is built from
                    // it.
                    user?.username?.takeIf { it.isNotEmpty() }?.let { uname ->
                        OutlinedButton(onClick = { shareProfileLink(ctx, uname, user?.name ?: "") }) {
                            Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(s.getShareProfile())
                        }
                    }
                }

                if (media.value.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(s.tabPhotosVideos, style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // At most 30 thumbnails, three per row: 30 items give 10 rows, and 7 give rows
                    // of 3, 3 and 1. The viewer still pages through the whole list.
                    media.value.take(30).chunked(3).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A tap opens the viewer at indexOf(m), the message's position in the
                            // full media list.
                            row.forEach { m ->
                                Box(Modifier.size(96.dp).clip(RoundedCornerShape(8.dp))
                                    .clickable { viewer.value = media.value.indexOf(m) },
                                    contentAlignment = Alignment.Center) {
                                    AsyncImage(model = m.imageUrl, contentDescription = null,
                                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    // A play icon marks video thumbnails so they can be told apart
                                    // from photos.
                                    if (Chats.isVideo(m.imageUrl ?: ""))
                                        Icon(Icons.Default.PlayCircle, null, tint = Color.White,
                                            modifier = Modifier.size(30.dp))
                                }
                            }
                        }
                    }
                }
                if (files.value.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(s.tabFiles, style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    // Only the first 20 files are listed; tapping a row opens its URL in an
                    // external app and ignores any failure.
                    files.value.take(20).forEach { m ->
                        val url = m.imageUrl ?: ""
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Default.InsertDriveFile, null, modifier = Modifier.size(30.dp),
                                tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            // Without a file name, the last path segment of the URL is shown: a
                            // URL ending in /docs/report.pdf shows report.pdf.
                            Text(m.fileName ?: url.substringAfterLast('/'),
                                maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** Resolves a username to its user and opens their [UserProfileDialog]. */
@Composable
fun UserProfileByUsername(username: String, me: String, onBack: () -> Unit, onOpenChat: (String) -> Unit) {
    val s = I18n.current
    val uid = remember(username) { mutableStateOf<String?>(null) }
    val notFound = remember(username) { mutableStateOf(false) }
    // A failed lookup and a missing user both end in the not-found state; until either outcome,
    // only the empty background is shown.
    LaunchedEffect(username) {
        val found = runCatching { Chats.userByUsername(username) }.getOrNull()
        if (found != null) uid.value = found.uid else notFound.value = true
    }
    // The background stays behind the profile dialog; its text and back button appear only once
    // the user is known not to exist.
    Box(Modifier.fillMaxSize().background(appBackground()), contentAlignment = Alignment.Center) {
        if (notFound.value) Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.getUserNotFound(), color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onBack) { Text(s.back) }
        }
    }
    // Once a uid is found, the profile dialog is drawn over this screen and onBack serves as its
    // dismiss action, so closing the dialog also leaves this screen.
    uid.value?.let { UserProfileDialog(it, me, onBack, onOpenChat) }
}

/** Opens the chooser to share a user's profile link. */
fun shareProfileLink(context: Context, username: String, name: String) {
    // The link depends only on the username; the display name goes into the localized text that
    // comes before it.
    val link = "https://chat.example/u/$username"
    // The link goes on its own line after the localized share text.
    val text = "${I18n.current.shareProfileText(name)}\n$link"
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser lets the user pick the target app, and a failure to start it is ignored.
    runCatching { context.startActivity(Intent.createChooser(send, null)) }
}
