/*
 * Tests that the app's data layer follows the server. Live flows from Chats must reflect changes
 * made by other clients, and a voice note queued while the server is down must be retried once it
 * is back. Message pushes must become notifications, except for the chat on screen, and an
 * uncaught exception must reach the server's crash list. Other accounts and the user's second
 * device are WsClient sockets. Checks wait with timeouts or bounded polling loops rather than a
 * fixed delay.
 */
package com.tallenia.talk.data

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.talk.AppState
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.push.PushService
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveDataTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    /** Subscribes to [flow], waits for its first state, makes [change] elsewhere, then waits until [test] holds. */
    private fun <T> sees(flow: Flow<T>, change: () -> Unit, test: (T) -> Boolean): T = runBlocking {
        // Unlimited buffering means send never suspends the collector, so no emitted state is
        // dropped while the test is not receiving.
        val seen = Channel<T>(Channel.UNLIMITED)
        val job = launch { flow.collect { seen.send(it) } }
        // The first state is taken before change runs, so the change lands on an active
        // subscription.
        var last = withTimeout(10_000) { seen.receive() }
        change()
        // That first state is tested too, so a condition already true returns at once. Otherwise
        // each new state replaces last for up to 10 seconds. The job is cancelled either way, and
        // on timeout the error names the last state seen.
        withTimeoutOrNull(10_000) { while (!test(last)) last = seen.receive(); last }
            .also { job.cancel() } ?: error("not seen; last: $last")
    }

    @Test
    fun liveFlowsShowChangesMadeElsewhere() {
        val me = runBlocking { TestServer.signUp("live") }
        val bob = WsClient.withProfile("bob")
        // A second socket under the same uid acts as the user's other device, for the block and
        // mute settings below.
        val myOtherPhone = WsClient(me)
        var chatId = ""
        // chatId is assigned inside change, so the condition only reads it after the chat has been
        // opened.
        sees(Chats.myChats(), { chatId = bob.call("openDirect", "otherUid" to me) as String }) { l -> l.any { it.id == chatId } }

        val messages = Chats.messages(chatId)
        // single requires the new chat to hold exactly the one message; its id drives the edit and
        // delete below.
        val id = sees(messages, { bob.call("send", "chatId" to chatId, "text" to "one") }) { l -> l.any { it.text == "one" } }.single().id
        sees(messages, { bob.call("editMessage", "chatId" to chatId, "messageId" to id, "text" to "uno") }) { l -> l.single().text == "uno" }
        // After the delete, the message either disappears or no longer carries the edited text.
        sees(messages, { bob.call("deleteMessage", "chatId" to chatId, "messageId" to id) }) { l -> l.none { it.id == id && it.text == "uno" } }

        // The time of the last message, the app's own text, is the bound that the peer's read
        // receipt must reach.
        val sent = sees(messages, { runBlocking { Chats.sendText(chatId, "two") } }) { l -> l.any { it.text == "two" } }.last().time
        // The second value of the receipt pair is compared as a read time; a missing entry counts
        // as 0.
        sees(Chats.receipts(chatId), { bob.call("markRead", "chatId" to chatId) }) { r -> (r[bob.uid]?.second ?: 0L) >= sent }
        // The typing flow emits the typer's name, which withProfile set to its prefix.
        sees(Chats.typing(chatId), { bob.call("typing", "chatId" to chatId, "typing" to true) }) { it == "bob" }
        sees(Chats.blocked(), { myOtherPhone.call("setBlocked", "target" to bob.uid, "block" to true) }) { bob.uid in it }
        sees(Chats.mutedChats(), { myOtherPhone.call("setChatMuted", "chatId" to chatId, "muted" to true) }) { chatId in it }
        sees(Chats.profile(bob.uid), { bob.call("updateProfile", "name" to "Bobby") }) { it?.name == "Bobby" }
    }

    @Test
    fun voiceNoteIsSentWhenTheServerIsUpAndRetriedWhenItIsNot() {
        runBlocking { TestServer.signUp("voice") }
        val bob = WsClient.withProfile("bob")
        val chatId = runBlocking { Chats.openDirectWith(bob.uid) }
        val port = TestServer.url.substringAfterLast(':').toInt()
        val rec = File.createTempFile("rec", ".m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

        // With the server stopped, sendVoice must queue the note in shared preferences and record
        // one failed try.
        TestServer.server.stop()
        runBlocking { Chats.sendVoice(chatId, Uri.fromFile(rec)) }
        val queue = { RuntimeEnvironment.getApplication().getSharedPreferences("quickchat", Context.MODE_PRIVATE).getString("pending_voice", "") }
        val end = System.currentTimeMillis() + 10_000
        while (!queue()!!.contains("\"tries\":1") && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(queue(), queue()!!.contains("\"tries\":1"))

        // The server restarts on the same port, so the address the app already holds stays valid.
        TestServer.server.start(port)
        val retried = System.currentTimeMillis() + 20_000      // a flush, as the network callback makes when a network comes
        // flush is repeated every 300 ms until the queue is an empty JSON array or 20 seconds
        // pass.
        while (queue() != "[]" && System.currentTimeMillis() < retried) { PendingSends.flush(); Thread.sleep(300) }
        assertEquals("[]", queue())
        val voice = WsClient(bob.uid).call("chatMedia", "chatId" to chatId).toString()   // bob reconnects too
        // The chat's media must now include the .m4a upload.
        assertTrue(voice, voice.contains(".m4a"))
    }

    @Test
    fun messageNotificationOpensItsChatButNotForTheOpenChat() {
        val ctx = RuntimeEnvironment.getApplication()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val push = Robolectric.setupService(PushService::class.java)   // FCM hands its data messages to the service
        fun message(chatId: String) = push.onMessageReceived(RemoteMessage(mapOf("type" to "message", "chatId" to chatId, "title" to "Bob", "body" to "hi")))
        // openChatId marks the chat on screen; a message for that chat posts nothing.
        AppState.openChatId = "c-open"
        message("c-open")
        assertEquals(0, nm.allNotifications.size)
        message("c-1")
        val n = nm.allNotifications.single()
        // The tap intent must target MainActivity and carry the chat id.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("com.tallenia.talk.MainActivity", open.component?.className)
        assertEquals("c-1", open.getStringExtra("chatId"))
        // AppState is shared across tests, so the open chat is cleared again.
        AppState.openChatId = null
    }

    @Test
    fun uncaughtExceptionPostsACrashReport() {
        // The handler the app installed has posted the report by the time it returns, since the
        // server's crash list is checked right after; the report must start with the app's prefix
        // and contain the exception message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-42"))
        assertTrue(TestServer.server.crashes.any { it.startsWith("app=1.4.43(78)") && "boom-42" in it })
    }
}
