/*
 * Handles Firebase Cloud Messaging events. A new registration token is sent to the server, but
 * only while a Firebase user is signed in. Each data message is routed on its "type" field to a
 * Notifications call that shows a chat message, shows a one-to-one or group incoming call, or
 * cancels a call notification. Messages with no type, an unknown type or no id field are dropped
 * silently, and missing text fields become empty strings.
 */
package com.tallenia.talk.push

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.talk.data.Server

class PushService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // keep the freshest FCM token attached to the signed-in account for push delivery
        if (FirebaseAuth.getInstance().currentUser == null) return
        Server.launch("addPushToken", "token" to token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (!data.containsKey("type")) return
        // There is no else branch, so any type not listed here does nothing.
        when (data["type"]) {
            "message" -> {
                val chatId = data["chatId"] ?: return
                val title = data["title"] ?: ""
                val body = data["body"] ?: ""
                Notifications.showMessage(this, chatId, title, body)
            }
            "call" -> {
                val callId = data["callId"] ?: return
                val callerName = data["callerName"] ?: ""
                // Video is on only for the exact string "true"; "TRUE", "1" or a missing key give
                // an audio call.
                Notifications.showIncomingCall(this, callId, callerName, video = data["video"] == "true")
            }
            "group_call" -> {
                val roomId = data["roomId"] ?: return
                val title = data["title"] ?: ""
                Notifications.showIncomingGroupCall(this, roomId, title, video = data["video"] == "true")
            }
            "call_end" -> {
                // cancel any still-ringing incoming-call notification for this call
                val callId = data["callId"] ?: return
                Notifications.cancelCall(this, callId)
            }
            "group_call_end" -> {
                val roomId = data["roomId"] ?: return
                // The room id goes into the same cancelCall used with a call id in the one-to-one
                // case.
                Notifications.cancelCall(this, roomId)
            }
        }
    }
}
