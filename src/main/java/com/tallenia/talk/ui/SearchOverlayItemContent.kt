/*
 * Draws one search result as a row in a lazy list: invoke takes the hit at the given index and
 * shows an avatar, the chat name and a one-line preview of the message. The hit list and the open
 * callback are stored so that the instance can serve as the item content of the list. Tapping the
 * row passes that hit to onOpen.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tallenia.talk.data.SearchHit

internal class SearchOverlayItemContent(
    private val items: List<SearchHit>,
    private val onOpen: (SearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(listItemScope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise the list lookup throws.
        val h = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpen(h) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(h.chatName)
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    h.chatName,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    buildString {
                        // With sender "A" and text "hi" the preview reads "A: hi"; a null sender
                        // leaves just "hi".
                        if (h.senderName != null) {
                            append(h.senderName)
                            append(": ")
                        }
                        append(h.text)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
