/*
 * Sends the coordinates to the chat; on failure, friendlyError maps the exception and any non-null
 * result is shown as a short toast.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.widget.Toast
import com.tallenia.talk.data.Chats

class SendLocationJob(private val chatId: String, private val lat: Double, private val lng: Double, private val context: Context) {
    suspend fun invoke() { val e = runCatching { Chats.sendLocation(chatId, lat, lng) }.exceptionOrNull(); val s = e?.let { friendlyError(it) }; if (s != null) Toast.makeText(context, s, Toast.LENGTH_SHORT).show() }
}
