/*
 * Holds two dialogs that ChatScreen opens from a message's action sheet: forwarding and delete for
 * everyone. Each closes itself through onDismiss before it launches its work. The work runs in the
 * caller's scope, not one remembered here, so it keeps running after the dialog leaves
 * composition.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Forward picker: the user's chats to tick, then [m] goes to each ([scope] outlives the dialog). */
@Composable
fun ForwardPicker(m: Message, me: String, scope: CoroutineScope, onDismiss: () -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    val chats by remember { Chats.myChats() }.collectAsState(emptyList())
    // Holds the ticked chat ids. It is remembered inside the dialog, so it is lost when the dialog
    // closes.
    val fwdPicked = remember { mutableStateListOf<String>() }
    // Confirm copies the ticks with toList before onDismiss, which removes this dialog and its
    // list. The button stays disabled until at least one chat is ticked.
    AlertDialog(onDismiss, title = { Text(t.forwardTo) },
        confirmButton = {
            TextButton({ val targets = fwdPicked.toList(); onDismiss(); scope.launch { forwardMessages(targets, t, m, ctx) } },
                enabled = fwdPicked.isNotEmpty()) { Text(t.forward) }
        },
        dismissButton = { TextButton(onDismiss) { Text(t.cancel) } },
        text = { LazyColumn { items(chats.size) { i -> ForwardPickerItemContent(chats, fwdPicked, me)(this, i) } } })
}

/** Confirms a delete for everyone of [m]. */
@Composable
fun DeleteForEveryoneDialog(chatId: String, m: Message, scope: CoroutineScope, onDismiss: () -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    // onDismiss runs before the delete is launched, so the dialog closes even if the delete is
    // slow or fails. Failures go through toast.
    AlertDialog(onDismiss, title = { Text(t.deleteForEveryoneQ) }, text = { Text(t.deleteForEveryoneBody) },
        confirmButton = { TextButton({ onDismiss(); scope.launch { deleteMessage(chatId, m, ctx, ::toast) } }) { Text(t.deleteForEveryone) } },
        dismissButton = { TextButton(onDismiss) { Text(t.cancel) } })
}
