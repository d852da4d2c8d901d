/*
 * Renders each message that carries a URL as a tappable grid row which hands that URL to whichever
 * installed app can view it. The extension is called inside a lazy grid builder and emits one item
 * per message. The click starts an external activity through the passed context.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.Message

/**
 * Grid items for shared files: an icon and the file name, or the last path
 * segment of the URL when no name is known. Messages without a URL render nothing.
 */
fun LazyGridScope.sharedMediaFileItems(
    messages: List<Message>,
    context: Context,
) {
    items(messages) { message ->
        val imageUrl = message.imageUrl ?: return@items
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Starting the activity can throw, for example when no app handles the URI.
                    // That failure is swallowed, so the tap does nothing.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                message.fileName ?: imageUrl.substringAfterLast('/'),
                maxLines = 1,
            )
        }
    }
}
