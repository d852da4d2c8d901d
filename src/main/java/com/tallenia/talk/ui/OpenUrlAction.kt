package com.tallenia.talk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope

// Opens the url in a viewer app,
// ignoring any failure to start it.
internal class OpenUrlAction(
    private val scope: LazyGridItemScope,
    private val context: Context,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        // Any exception from starting the activity, such as no app handling the url, is dropped,
        // so a tap never crashes.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
