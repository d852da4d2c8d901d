/*
 * Tests a group call end to end. The app starts a call in a new group, and the other member
 * receives the invite on its gcalls topic. That member then joins the room and exchanges offer,
 * answer and one ICE candidate with the app through roomSignal. GroupCallActivity must show the
 * member's tile and reach a connected peer connection. After hang-up, the room roster must hold
 * only the other member, and the activity must clear its active room id. The member's signalling
 * runs on a background thread, while the main thread idles Robolectric's main looper.
 */
package com.tallenia.talk.call

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Chats
import com.tallenia.talk.ui.I18n
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class GroupCallTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun groupCallInvitesJoinsConnectsAndHangsUp() {
        // "~" sorts after every uid the app gets, so the app's session is the offerer.
        val bob = WsClient("~" + TestServer.unique("bob"))
        // The profile name gives the initials BW that the test later looks for on the participant
        // tile.
        bob.call("createProfile", "name" to "Bob Wood", "username" to TestServer.unique("bob"), "photoUrl" to null)
        val me = runBlocking { TestServer.signUp("starter", "Ann") }
        // The group lists only the other account as a member; the returned chat id is where the
        // call starts.
        val chatId = runBlocking { Chats.createGroup("Team", listOf(AppUser(bob.uid, "Bob Wood", "", null))) }
        // Subscribing before start makes sure the invite frame lands in the client's queue.
        bob.sub("me:gcalls")
        // start returns the room id and the video flag; audio was asked for, so the flag must be
        // false.
        val (roomId, video) = runBlocking { GroupCalls.start(chatId, false) }
        assertEquals(false, video)
        // The invite arrives as the add entry of a frame on that topic and carries the room id and
        // the group title.
        val invite = bob.await { it.optString("topic") == "me:gcalls" }.getJSONObject("add")
        assertEquals(roomId, invite.getString("roomId"))
        assertEquals("Team", invite.getString("title"))

        // Granting these before setup lets the activity capture audio at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = Robolectric.buildActivity(GroupCallActivity::class.java,
            GroupCallActivity.intent(app, roomId, "Team", false, false)).setup()
        // activeRoomId is held while the activity lives and must be null again after destroy.
        assertEquals(roomId, GroupCallActivity.activeRoomId)

        // Bob: a peer connection of the WebRTC stand-in, signalled over his socket as GroupCallSession does.
        val candidates = LinkedBlockingQueue<IceCandidate>()
        // Counted down once the member's connection reports CONNECTED; the second waitUntil below
        // waits for it.
        val connected = CountDownLatch(1)
        WebRtc.ensure(app)
        // A dynamic proxy implements the observer: candidates are queued for relay, the connected
        // state releases the latch, and every callback returns null.
        val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, m, a ->
            if (m.name == "onIceCandidate") candidates.add(a[0] as IceCandidate)
            if (m.name == "onConnectionChange" && a[0] == PeerConnection.PeerConnectionState.CONNECTED) connected.countDown()
            null
        } as PeerConnection.Observer
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory()
            .createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        // Both topics are subscribed before joining: the rtc topic carries signals addressed to
        // this member, and the room topic carries the roster.
        bob.sub("rtc:$roomId:${bob.uid}")
        bob.sub("room:$roomId")
        val peer = thread {
            bob.call("joinGroupCall", "roomId" to roomId)
            // The app's offer comes as an add entry of type offer; its from field must be the
            // app's uid, as the uid ordering made the app the offerer.
            val offer = bob.await { it.optJSONObject("add")?.optString("type") == "offer" }.getJSONObject("add")
            assertEquals(me, offer.getString("from"))
            val answer = runBlocking {
                pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")))
                pc.createSdp(false, MediaConstraints()).also { pc.setLocal(it) }
            }
            // The answer and then one candidate go back addressed to the app's uid; the poll's
            // null check fails the thread if no candidate comes within 10 seconds.
            bob.call("roomSignal", "roomId" to roomId, "to" to me, "type" to "answer", "sdp" to answer.description)
            val c = candidates.poll(10, TimeUnit.SECONDS)!!
            bob.call("roomSignal", "roomId" to roomId, "to" to me, "type" to "ice", "candidate" to
                JSONObject().put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp))
        }
        // Bob's participant tile (his initials) shows, and the app's peer connection reaches his (the
        // conditions run the main looper, where the session handles frames, as waitUntil may not).
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("BW").fetchSemanticsNodes().isNotEmpty() }
        // The latch reaching 0 means the member's connection saw CONNECTED.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); connected.count == 0L }
        peer.join(10_000)

        rule.onNodeWithContentDescription(I18n.current.hangUp).performClick()
        // Hang-up must finish the activity within 5 seconds.
        rule.waitUntil(5_000) { activity.get().isFinishing }
        // The app left the room: Bob's roster frame holds only him.
        val left = bob.await { it.optString("topic") == "room:$roomId" &&
            it.optJSONObject("data")?.optJSONArray("participants")?.length() == 1 }
        // The one participant left is the member itself.
        assertEquals(bob.uid, left.getJSONObject("data").getJSONArray("participants").getJSONObject(0).getString("uid"))
        activity.destroy()
        assertNull(GroupCallActivity.activeRoomId)
        bob.close()
    }
}
