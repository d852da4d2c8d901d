/*
 * Reports the chat and other party via Chats.report, reading reason's value when the job runs
 * rather than when it is built; shows t.reportThanks only on success, and failures stay silent.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tallenia.talk.data.Chats

class ReportChatJob(private val chatId: String, private val other: String, private val reason: MutableState<String>, private val t: Str, private val context: Context) {
    suspend fun invoke() { val res = runCatching { Chats.report(chatId, other, reason.value) }; if (res.isSuccess) Toast.makeText(context, t.reportThanks, Toast.LENGTH_SHORT).show() }
}
