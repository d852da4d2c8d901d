/*
 * Keeps the message being written and turns it into one onSend call. The composable holds the
 * TextFieldValue, the chosen font key, the uids of the mentions picked so far and a typingSent
 * flag shared with TypingSentDisposable. Each edit reports through typing whether any text is
 * present, and typing calls onTyping only when the flag changes. When the last word starts with @,
 * it filters memberNames into a popup, and choosing a name rewrites that word. Sending passes the
 * text, font and distinct mentions, then clears the field and the mentions and reports not typing.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import android.net.Uri

/**
 * The message input: text, message font and @mentions of [memberNames] (uid → name). [onTyping] hears true on the
 * first letter and false when the text is cleared, sent or the bar leaves.
 */
@Composable
fun ChatInputBar(
    onSend: (text: String, font: String, mentions: List<String>) -> Unit,
    onTyping: ((Boolean) -> Unit)?,
    memberNames: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier,
    onAttach: (() -> Unit)? = null,
    onSticker: (() -> Unit)? = null,
    onVoice: ((uri: Uri, listenOnce: Boolean) -> Unit)? = null,
    initialText: String? = null,
) {
    val t = I18n.current
    var field by remember { mutableStateOf(TextFieldValue()) }
    val text = field.text
    // The default font is the first entry of messageFonts. It stays until the menu changes it and
    // is not reset after a send.
    var font by remember { mutableStateOf(messageFonts.first().key) }
    var fontMenu by remember { mutableStateOf(false) }
    val mentions = remember { mutableStateListOf<String>() }
    val typingSent = remember { mutableStateOf(false) }
    // Replaces the field whenever initialText changes to a non-null value. The cursor starts at 0,
    // the default selection.
    LaunchedEffect(initialText) { if (initialText != null) field = TextFieldValue(initialText) }
    DisposableEffect(Unit) { TypingSentDisposable(onTyping, typingSent) }
    // Calls onTyping only when the flag flips. Typing h then i sends true once, and clearing the
    // field sends false once.
    fun typing(on: Boolean) {
        if (onTyping != null && typingSent.value != on) { typingSent.value = on; onTyping(on) }
    }
    // The word being typed, when it starts with "@": the members whose names begin with the rest.
    val word = text.substringAfterLast(' ').substringAfterLast('\n')
    val picks = if (word.startsWith("@")) memberNames.filterValues { it.startsWith(word.drop(1), true) } else emptyMap()

    Row(modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            IconButton({ fontMenu = true }) { Icon(Icons.Default.TextFields, t.messageFont) }
            DropdownMenu(fontMenu, { fontMenu = false }) {
                messageFonts.forEach { f ->
                    DropdownMenuItem({ Text(f.label, fontFamily = f.family) }, { font = f.key; fontMenu = false })
                }
            }
        }
        if (onAttach != null) IconButton(onAttach) { Icon(Icons.Default.AttachFile, t.attach) }
        if (onSticker != null) IconButton(onSticker) { Icon(Icons.Default.EmojiEmotions, null) }
        Box(Modifier.weight(1f)) {
            OutlinedTextField(
                field, { field = it; typing(it.text.isNotEmpty()) }, Modifier.fillMaxWidth(),
                placeholder = { Text(t.typeMessage) }, maxLines = 5, shape = RoundedCornerShape(24.dp),
                textStyle = TextStyle(fontFamily = fontFamilyOf(font)),
            )
            // Not focusable, so the keyboard stays with the text field. onDismissRequest does
            // nothing, so the menu closes only when no names match.
            DropdownMenu(picks.isNotEmpty(), {}, properties = PopupProperties(focusable = false)) {
                picks.forEach { (uid, name) ->
                    DropdownMenuItem({ Text(name) }, {
                        // Example: "hi @an" with the 3-character word "@an" becomes "hi @Anna ".
                        // The trailing space ends the word, so the popup closes.
                        val s = text.dropLast(word.length) + "@$name "
                        field = TextFieldValue(s, TextRange(s.length)); mentions += uid       // the cursor after the name
                    })
                }
            }
        }
        // The mic button replaces the send button only while the field is empty and a voice
        // handler is given.
        if (onVoice != null && text.isEmpty()) VoiceNoteButton(onVoice)
        else IconButton({
            // Blank text is not sent and leaves the field and the mentions as they are.
            if (text.isNotBlank()) {
                onSend(text, font, mentions.distinct())
                field = TextFieldValue()
                mentions.clear()
                typing(false)
            }
        }) { Icon(Icons.AutoMirrored.Filled.Send, t.send) }
    }
}
