/*
 * Runs a foreground service for the length of a call, declaring microphone use and, for video
 * calls, camera use. start packs the call details into intent extras, and onStartCommand reads
 * them back, builds the ongoing-call notification and moves the service to the foreground. stop
 * ends the service.
 */
package com.tallenia.talk.call

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.tallenia.talk.push.Notifications

/**
 * Foreground service that runs while a call is live
 * and carries the ongoing-call notification.
 */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start with no intent or no call id stops the service at once. Otherwise a missing name
        // becomes an empty string and both flags default to false.
        val callId = intent?.getStringExtra(EXTRA_ID) ?: run { stopSelf(); return START_NOT_STICKY }
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
        val group = intent.getBooleanExtra(EXTRA_GROUP, false)
        val notification: Notification = Notifications.buildOngoingCall(this, callId, name, video, group)

        // From Android 11 the foreground type is declared: microphone always, and camera only when
        // video is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val typeFlags = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
            startForeground(42, notification, typeFlags)
        } else {
            startForeground(42, notification)
        }
        // Not sticky, so the system does not recreate the service after the process is killed.
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_ID = "callId"
        private const val EXTRA_NAME = "peerName"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_GROUP = "group"

        /**
         * startForegroundService obliges onStartCommand to call startForeground promptly, which it
         * does on every path that has a call id.
         */
        fun start(context: Context, callId: String, peerName: String, video: Boolean, group: Boolean = false) {
            val i = Intent(context, CallService::class.java)
                .putExtra(EXTRA_ID, callId).putExtra(EXTRA_NAME, peerName)
                .putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_GROUP, group)
            context.startForegroundService(i)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
