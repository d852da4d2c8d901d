/*
 * Draws one row of a reaction list, pairing an emoji with the user who reacted. Each item is an
 * (emoji, user id) pair. Only the current user's own rows are clickable and show the remove label.
 * Clicking one runs ReactToMessage with that emoji for this message and passes reactorsFor along.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tallenia.talk.data.Chat
import com.tallenia.talk.data.Message

class ReactorItemContent(
    private val items: List<Pair<String, String>>,
    private val me: String,
    private val strings: Str,
    private val chat: Chat?,
    private val chatId: String,
    private val message: Message,
    private val reactorsFor: MutableState<Message?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (em, uid) = items[index]
        // The name comes from strings.you, then the chat's member names, then the emoji itself.
        // For example, a uid missing from memberNames, or a null chat, shows the emoji as the
        // name.
        val who = if (uid == me) strings.you else chat?.memberNames?.get(uid) ?: em
        val isMine = uid == me
        scope.run {
            Row(modifier = Modifier.fillMaxWidth()
                                    .then(if (isMine) Modifier.clickable {
                ReactToMessage(
                    chatId,
                    message,
                    em,
                    reactorsFor,
                )()
            } else Modifier)
                                    .padding(horizontal = 0.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(em, fontSize = 20.sp)
                Spacer(Modifier.width(12.dp))
                // Weight 1f lets the name take the free width, which pushes the remove label to
                // the row's end.
                Text(who, modifier = Modifier.weight(1f))
                if (isMine) Text(
                    strings.removeReaction,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
