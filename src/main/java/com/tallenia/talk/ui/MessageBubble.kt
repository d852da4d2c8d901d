/*
 * Renders chat messages. mentionText turns member names after '@' into clickable spans.
 * MessageBubble draws one message: a single body (sticker, album, view-once button, voice note,
 * video, file, picture, location or contact) chosen in a fixed order, followed by text, reactions
 * and a time row. Horizontal drags move the whole row through an Animatable and fire onReply past
 * a 64dp threshold. Media taps go to the viewer given by LocalOpenMedia when one is provided,
 * otherwise to the system through an ACTION_VIEW intent. Voice notes read and drive the shared
 * VoiceNotePlayer, and SystemMessageRow draws group events as a centred chip.
 */
package com.tallenia.talk.ui

import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message
import java.text.DateFormat
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The text with every "@name" of [memberIds] drawn as a link to that member. */
private fun mentionText(text: String, memberIds: Map<String, String>, link: Color, onMention: (String) -> Unit) =
    buildAnnotatedString {
        // Scans one character at a time; anything that doesn't start a mention is copied
        // unchanged.
        var i = 0
        while (i < text.length) {
            // At an '@', every member name that follows is a candidate and the longest wins. With
            // names "Ann" and "Ann Lee", the text "hi @Ann Lee!" links "@Ann Lee" rather than
            // "@Ann".
            val hit = if (text[i] == '@') memberIds.keys.filter { text.startsWith(it, i + 1) }.maxByOrNull { it.length } else null
            if (hit == null) { append(text[i]); i++; continue }
            // The key is the name as typed in the text; the map's value for that name is what
            // onMention receives when the span is tapped.
            withLink(LinkAnnotation.Clickable(hit) { onMention(memberIds.getValue(hit)) }) {
                withStyle(SpanStyle(color = link, fontWeight = FontWeight.SemiBold)) { append("@$hit") }
            }
            // Skips the '@' and the name together: in the example above, i moves from 3 to 3 + 7 +
            // 1 = 11, onto the "!".
            i += hit.length + 1
        }
    }

/** One message: swipe right to reply, long-press for its actions. Parameters in ChatItemContent's order. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    text: String?,
    imageUrl: String?,
    tick: TickState,
    time: Long,
    mine: Boolean,
    senderName: String?,
    fileName: String?,
    lat: Double?,
    lng: Double?,
    contactName: String?,
    contactPhone: String?,
    replyToName: String?,
    replyToText: String?,
    album: List<String>?,
    sticker: String?,
    edited: Boolean,
    reactions: List<Pair<String, Int>>,
    myReaction: String?,
    font: String?,
    viewOnce: Boolean,
    viewed: Boolean,
    mentionsMe: Boolean,
    memberIds: Map<String, String>,
    onMention: (String) -> Unit,
    onReact: (String) -> Unit,
    onShowReactors: () -> Unit,
    onDelete: () -> Unit,
    onLongPress: () -> Unit,
    onReply: () -> Unit,
    onViewed: () -> Unit,
) {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val colors = MaterialTheme.colorScheme
    // Horizontal offset of the whole row during a swipe. It is read inside the offset lambda, so
    // dragging only moves the layout, and it is reset after each drag.
    val replyOffset = remember { Animatable(0f) }
    // The swipe distance that counts as a reply, in pixels so it can be compared with the raw drag
    // offset.
    val swipeThresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    val openMedia = LocalOpenMedia.current
    // Hands a URI to whichever app handles it, with an optional MIME type; runCatching swallows
    // the failure when no app can take it, so the tap then does nothing.
    fun view(uri: String, mime: String? = null) = runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), mime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // Each drag delta goes to snapReplyOffset in its own coroutine. On release the offset is
    // compared before resetReplyOffset runs, so the reply fires only if the row is at least 64dp
    // out when the finger lifts.
    Row(
        Modifier.fillMaxWidth().offset { IntOffset(replyOffset.value.roundToInt(), 0) }
            .draggable(rememberDraggableState { d -> scope.launch { snapReplyOffset(replyOffset, d, swipeThresholdPx) } },
                Orientation.Horizontal, onDragStopped = {
                    if (replyOffset.value >= swipeThresholdPx) onReply()
                    resetReplyOffset(replyOffset)
                }),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // Width is capped at 300dp and the colour depends on who sent the message; a mention of
        // the reader adds a primary-coloured ring. onClick does nothing, so the long press is the
        // only action.
        Column(
            Modifier.widthIn(max = 300.dp).background(if (mine) colors.primaryContainer else colors.surfaceVariant, RoundedCornerShape(16.dp))
                .then(if (mentionsMe) Modifier.border(1.5.dp, colors.primary, RoundedCornerShape(16.dp)) else Modifier)
                .combinedClickable(onClick = {}, onLongClick = onLongPress).padding(10.dp, 6.dp),
        ) {
            val small = MaterialTheme.typography.labelSmall
            if (senderName != null) Text(senderName, color = colors.primary, style = small, fontWeight = FontWeight.Bold)
            // The quote block appears when either reply field is set; a missing one is shown as
            // empty text.
            if (replyToName != null || replyToText != null) Column(
                Modifier.padding(vertical = 4.dp).background(colors.onSurface.copy(alpha = 0.06f), RoundedCornerShape(8.dp)).padding(8.dp, 4.dp)
            ) {
                Text(replyToName.orEmpty(), color = colors.primary, style = small, fontWeight = FontWeight.Bold)
                Text(replyToText.orEmpty(), style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
            when {
                // At most one body is drawn, and the first match wins: sticker, album, view-once,
                // voice note, video, file, picture, location, contact. The order matters, because
                // a view-once picture would otherwise reach the plain-picture branch and show
                // inline.
                sticker != null -> StickerView(sticker, 120.dp)
                !album.isNullOrEmpty() -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most three thumbnails show, then a count of the rest: an album of 5 shows
                    // 3 pictures and "+2". Thumbnails open through the system, not the viewer.
                    album.take(3).forEach { u ->
                        AsyncImage(u, t.image, Modifier.size(80.dp).clickable { view(u, "image/*") }, contentScale = ContentScale.Crop)
                    }
                    if (album.size > 3) Text("+${album.size - 3}", Modifier.align(Alignment.CenterVertically))
                }
                // Opens once in the viewer, and a listen-once note plays once; the server's viewed flag then keeps it closed.
                imageUrl != null && viewOnce && !mine && (viewed || !Chats.isAudio(imageUrl)) -> TextButton({ openMedia?.invoke(imageUrl) ?: view(imageUrl, "image/*"); onViewed() }, enabled = !viewed) {
                    Text(if (viewed) t.viewOnceOpened else t.viewOnceTap)
                }
                Chats.isAudio(imageUrl) -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Every bubble reads the same VoiceNotePlayer; only the bubble whose URL is
                    // the current one shows play state and progress.
                    val current = VoiceNotePlayer.currentUrl == imageUrl
                    val playing = current && VoiceNotePlayer.playing
                    // While this note plays, a loop calls tick every 200 ms so the position moves.
                    // The effect is cancelled once playing turns false and the if drops it.
                    if (playing) LaunchedEffect(imageUrl) { while (true) { VoiceNotePlayer.tick(); delay(200) } }
                    Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, t.voiceNote, Modifier.testTag(if (playing) "pause" else "play").clickable {
                        // The callback marks a received view-once note as viewed; VoiceNotePlayer
                        // decides when to call it.
                        VoiceNotePlayer.toggle(imageUrl!!) { if (viewOnce && !mine) onViewed() }
                    })
                    // A bubble that isn't current shows a disabled slider at 0. The range end is
                    // at least 1, so a zero duration gives 0f..1f rather than an empty range.
                    val duration = if (current) VoiceNotePlayer.durationMs else 0
                    Slider(if (current) VoiceNotePlayer.positionMs.toFloat() else 0f, { VoiceNotePlayer.seekTo(it.toInt()) }, Modifier.width(140.dp),
                        enabled = duration > 0, valueRange = 0f..duration.coerceAtLeast(1).toFloat())
                    // Tapping the speed label cycles VoiceNotePlayer's playback speed.
                    Text(VoiceNotePlayer.speedLabel, Modifier.clickable { VoiceNotePlayer.cycleSpeed() }.padding(6.dp, 2.dp), style = small)
                }
                Chats.isVideo(imageUrl) -> Box(Modifier.size(200.dp, 140.dp).background(Color.Black, RoundedCornerShape(8.dp))
                    .clickable { openMedia?.invoke(imageUrl!!) ?: view(imageUrl!!, "video/*") }) { FullscreenPlay(Modifier.align(Alignment.Center)) }
                // Files open with no MIME type, so the receiving app goes by the URI alone;
                // fileName falls back to a generic label.
                Chats.isFile(imageUrl) -> Row(Modifier.clickable { view(imageUrl!!) }, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, t.openFile)
                    Text(fileName ?: t.fileMsg, Modifier.padding(start = 6.dp))
                }
                // Any other URL is treated as a picture, capped at 260dp wide.
                imageUrl != null -> AsyncImage(imageUrl, t.image, Modifier.widthIn(max = 260.dp).clickable { openMedia?.invoke(imageUrl) ?: view(imageUrl, "image/*") })
                lat != null && lng != null -> Column {
                    Text(t.locationMsg)
                    // The geo URI carries the point twice, as the position and as the q= query.
                    TextButton({ view("geo:$lat,$lng?q=$lat,$lng") }) { Text(t.openInMaps) }
                }
                contactName != null && contactPhone != null -> Column {
                    Text("${t.contactMsg}: $contactName")
                    Text(contactPhone, style = MaterialTheme.typography.bodySmall)
                    // Copies only the phone number, then confirms with a toast.
                    TextButton({ clipboard.setText(AnnotatedString(contactPhone)); toast(ctx, t.numberCopied) }) { Text(t.copyNumber) }
                }
            }
            // Text comes after the body, with member mentions linked and the message's chosen
            // font.
            if (!text.isNullOrEmpty()) Text(mentionText(text, memberIds, colors.primary, onMention), fontFamily = fontFamilyOf(font))
            if (reactions.isNotEmpty()) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip shows the emoji and its count, and the reader's own reaction is
                // tinted. A tap sends that emoji to onReact; a long press asks for the list of
                // reactors.
                reactions.forEach { (e, n) ->
                    Text("$e $n", Modifier.background(if (e == myReaction) colors.primary.copy(alpha = 0.25f) else colors.surface, RoundedCornerShape(10.dp))
                        .combinedClickable(onClick = { onReact(e) }, onLongClick = onShowReactors).padding(6.dp, 2.dp), style = small)
                }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (edited) Text(t.edited, style = small, color = colors.onSurfaceVariant, modifier = Modifier.padding(end = 4.dp))
                // formatSameDayTime shows only the time for today's messages and the date
                // otherwise, both in the short style.
                Text(DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString(),
                    style = small, color = colors.onSurfaceVariant)
                // NONE draws no tick and SENT draws one check. Any other state draws two checks,
                // tinted primary only for READ. The state's name is the test tag.
                if (tick != TickState.NONE) Icon(if (tick == TickState.SENT) Icons.Default.Done else Icons.Default.DoneAll, null,
                    Modifier.padding(start = 4.dp).size(14.dp).testTag(tick.name),
                    tint = if (tick == TickState.READ) colors.primary else colors.onSurfaceVariant)
            }
        }
    }
}

/** A centred chip with a group event about the member named in [m], in the app's language; other kinds as sent. */
@Composable
fun SystemMessageRow(m: Message) {
    val t = I18n.current
    // The four known kinds are localised with the sender's name. Any other kind is shown as its
    // raw string, and a null kind as empty text.
    val text = when (m.system) {
        "added" -> t.sysAddedMember(m.senderName)
        "joined" -> t.sysJoined(m.senderName)
        "left" -> t.sysLeft(m.senderName)
        "removed" -> t.sysRemoved(m.senderName)
        else -> m.system.orEmpty()
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Text(text, Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)).padding(10.dp, 4.dp),
            style = MaterialTheme.typography.labelSmall)
    }
}
