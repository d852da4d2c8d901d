/*
 * Tests the one-to-one call flow under Robolectric: an incoming call push and its end through
 * PushService's notification, and an outgoing call placed by the app and answered by a second
 * WsClient. The answering side drives a WebRTC PeerConnection by hand on a background thread,
 * relaying the offer, answer and one ICE candidate through the server's call ops. Meanwhile the
 * main thread waits for the call screen and hangs up. It then checks that the server clears the
 * call and that CallActivity releases its active call id.
 */
package com.tallenia.talk.call

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.push.PushService
import com.tallenia.talk.ui.I18n
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class CallTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun callPushRingsIntoCallActivityAndCallEndCancelsIt() {
        // setupService runs the service's lifecycle, so onMessageReceived can post notifications
        // as it does when FCM delivers a message.
        val service = Robolectric.setupService(PushService::class.java)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "call", "callId" to "c1", "callerName" to "Ann", "video" to "true")))
        // The call notification is posted with the call id as its tag and id 0, which is how it is
        // fetched back here and after call_end.
        val n = nm.getNotification("c1", 0)
        // savedIntent unwraps the full-screen PendingIntent, so the ring screen's extras can be
        // checked: an incoming, not outgoing, video call.
        val open = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, open.component!!.className)
        assertEquals(false, open.getBooleanExtra("outgoing", true))
        assertEquals(true, open.getBooleanExtra("video", false))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "call_end", "callId" to "c1")))
        assertNull(nm.getNotification("c1", 0))
    }

    @Test
    fun outgoingCallConnectsThroughTheServerAndHangsUp() {
        val bob = WsClient.withProfile("bob")
        runBlocking { TestServer.signUp("caller") }
        // startCall returns the server's call id. The callee subscribes to that call's topic
        // before the activity starts, so the offer frame reaches its queue.
        val id = runBlocking { Calls.startCall(bob.uid, "Bob", false) }
        bob.sub("call:$id")
        // Granting these before setup lets CallActivity start audio without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = Robolectric.buildActivity(CallActivity::class.java, CallActivity.intent(app, id, true, false, "Bob")).setup()
        assertEquals(id, CallActivity.activeCallId)

        // The callee: a peer connection of the WebRTC stand-in, signalled over Bob's socket.
        val candidates = LinkedBlockingQueue<IceCandidate>()
        // The WebRTC setup must run before the factory builder below is used.
        WebRtc.ensure(app)
        // A dynamic proxy implements the observer. Only onIceCandidate is acted on, queuing
        // candidates to relay, and every callback returns null.
        val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, m, a ->
            if (m.name == "onIceCandidate") candidates.add(a[0] as IceCandidate); null
        } as PeerConnection.Observer
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        // The callee runs on its own thread because await and call block, while the main thread
        // must keep driving the compose rule.
        val callee = thread {
            val offer = bob.await { it.optJSONObject("data")?.has("offer") == true }.getJSONObject("data").getString("offer")
            val answer = runBlocking {
                pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offer))
                pc.createSdp(false, MediaConstraints()).also { pc.setLocal(it) }
            }
            // The callee accepts and sends its answer SDP, then the first gathered candidate. The
            // poll's null check fails the thread if no candidate comes within 10 seconds.
            bob.call("setCallStatus", "callId" to id, "status" to "accepted")
            bob.call("setAnswer", "callId" to id, "sdp" to answer.description)
            val c = candidates.poll(10, TimeUnit.SECONDS)!!
            bob.call("addCandidate", "callId" to id, "candidate" to
                JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp))
        }
        val t = I18n.current
        // The voice-call text marks the call screen for this audio call; join then gives the
        // callee's relay up to 10 seconds to finish.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(t.voiceCall).fetchSemanticsNodes().isNotEmpty() }
        callee.join(10_000)

        rule.onNodeWithContentDescription(t.hangUp).performClick()
        rule.waitUntil(5_000) { activity.get().isFinishing }
        // After hang-up, the callee waits for a frame on the call's topic whose data is null.
        bob.await { it.optString("topic") == "call:$id" && it.isNull("data") }
        activity.destroy()
        // activeCallId, set while the activity lives, must be null again after destroy.
        assertNull(CallActivity.activeCallId)
        bob.close()
    }
}
