package com.tallenia.talk.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.tallenia.talk.AppState
import com.tallenia.talk.R
import com.tallenia.talk.ui.I18n

/** The app's notifications: message pushes, and the ringing of calls. Every member runs outside coroutines. */
object Notifications {
    const val CH_MESSAGES = "messages"
    const val CH_CALLS = "calls"

    /** Safe on every process start: creating an existing channel only renames it. */
    fun createChannels(context: Context) {
        val s = I18n.current
        val calls = NotificationChannel(CH_CALLS, s.chCalls, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            enableVibration(true)
        }
        manager(context).createNotificationChannels(listOf(
            NotificationChannel(CH_MESSAGES, s.chMessages, NotificationManager.IMPORTANCE_HIGH), calls))
    }

    /** A new message, unless its chat is the one on screen; a newer one of the same chat replaces it. */
    fun showMessage(context: Context, chatId: String, title: String, body: String) {
        if (AppState.openChatId == chatId) return
        // The launcher activity is MainActivity; "chatId" is its EXTRA_CHAT_ID.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra("chatId", chatId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(context, chatId.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        manager(context).notify(chatId, 0, n)
    }

    /** Stops the ringing of a call or a group call; both kinds of id are the notification's tag. */
    fun cancelCall(context: Context, id: String) {
        manager(context).cancel(id, 0)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
