/*
 * Renders one call-log row by list index, handing CallRow an action that opens the entry's chat
 * and one that starts a call.
 */
package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tallenia.talk.data.CallLogEntry
import kotlinx.coroutines.CoroutineScope

class CallsItemContent(
    private val items: List<CallLogEntry>,
    private val scope: CoroutineScope,
    private val onOpen: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Keying remember on the entry means a different entry at this index gets fresh actions,
        // not ones holding the old entry.
        CallRow(entry, remember(scope, onOpen, entry) { OpenCallAction(scope, onOpen, entry) },
            remember(scope, entry, context) { StartCallAction(scope, entry, context) })
    }
}
