/*
 * Saves the video at v to the gallery, then shows a short toast reporting success or failure.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.widget.Toast

internal suspend fun saveVideoAndToast(context: Context, v: String, t: Str) {
    val ok = saveVideoToGallery(context, v)
    Toast.makeText(
        context, if (ok) t.savedToGallery else t.saveFailed,
        Toast.LENGTH_SHORT
    ).show()
}
