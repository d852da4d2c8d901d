package com.tallenia.talk.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.tallenia.talk.AppState
import com.tallenia.talk.MainActivity
import com.tallenia.talk.R
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.call.GroupCallActivity
import com.tallenia.talk.ui.I18n

/** The app's notifications: message pushes, and the ringing of calls. Every member runs outside coroutines. */
object Notifications {
    const val CH_MESSAGES = "messages"
    const val CH_CALLS = "calls"
    const val CH_ONGOING = "ongoing"

    /** Safe on every process start: creating an existing channel only renames it. */
    fun createChannels(context: Context) {
        val s = I18n.current
        val calls = NotificationChannel(CH_CALLS, s.chCalls, NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            enableVibration(true)
        }
        manager(context).createNotificationChannels(listOf(
            NotificationChannel(CH_MESSAGES, s.chMessages, NotificationManager.IMPORTANCE_HIGH), calls,
            NotificationChannel(CH_ONGOING, s.callOngoing, NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) }))
    }

    /** A new message, unless its chat is the one on screen; a newer one of the same chat replaces it. */
    fun showMessage(context: Context, chatId: String, title: String, body: String) {
        if (AppState.openChatId == chatId) return
        val open = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_CHAT_ID, chatId)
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

    /** A ringing 1:1 call (unless a call is already on screen); full screen and tap open CallActivity as callee. */
    fun showIncomingCall(context: Context, callId: String, callerName: String, video: Boolean) {
        if (CallActivity.activeCallId != null) return
        val s = I18n.current
        ring(context, callId, callerName, if (video) s.incomingVideo else s.incomingVoice,
            CallActivity.intent(context, callId, outgoing = false, video = video, peerName = callerName))
    }

    /** A ringing group call; full screen and tap open GroupCallActivity to join. */
    fun showIncomingGroupCall(context: Context, roomId: String, title: String, video: Boolean) {
        ring(context, roomId, title, I18n.current.groupCall,
            GroupCallActivity.intent(context, roomId, title, video, join = true))
    }

    private fun ring(context: Context, tag: String, title: String, text: String, open: Intent) {
        val tap = PendingIntent.getActivity(context, tag.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CH_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setFullScreenIntent(tap, true)
            .setContentIntent(tap)
            .build()
        manager(context).notify(tag, 0, n)
    }

    /** The ongoing-call notification CallService shows while a call is live; a tap brings the call back. */
    fun buildOngoingCall(context: Context, callId: String, name: String, video: Boolean, group: Boolean): Notification {
        val back = (if (group) GroupCallActivity.intent(context, callId, name, video, join = false)
            else CallActivity.intent(context, callId, outgoing = false, video = video, peerName = name))
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val tap = PendingIntent.getActivity(context, 42, back,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(context, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setContentText(I18n.current.callOngoing)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(tap)
            .addAction(0, I18n.current.returnToCall, tap)
            .build()
    }

    /** Stops the ringing of a call or a group call; both kinds of id are the notification's tag. */
    fun cancelCall(context: Context, id: String) {
        manager(context).cancel(id, 0)
    }

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
