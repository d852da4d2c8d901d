/*
 * Checks the app's server client against a test server started once for the class. Each test signs
 * up its own account, drives Server, Chats or Auth, and asserts what comes back. The messaging
 * test also connects a second account through WsClient to see the other side of the exchange.
 */
package com.tallenia.talk.data

import android.net.Uri
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @Test
    fun registerThenMeShowsTheProfile() = runBlocking {
        val uid = TestServer.signUp("reg", "Reg User")
        val me = Server.call("me") as JSONObject
        assertEquals(uid, me.getString("uid"))
        assertEquals("Reg User", me.getString("name"))
        // Only the prefix taken from the sign-up argument is checked, since the rest of the
        // username is not fixed by the sign-up.
        assertTrue(me.getString("username").startsWith("reg_"))
    }

    @Test
    fun textReachesTheOtherAccountBothWays() = runBlocking {
        val bob = WsClient.withProfile("bob")
        TestServer.signUp("alice")
        val chatId = Chats.openDirectWith(bob.uid)
        // Bob subscribes before the app sends, so the add frame for the message reaches him.
        bob.sub("messages:$chatId")
        // The padded text must arrive trimmed, because Bob waits for "hello bob" without the
        // spaces.
        Chats.sendText(chatId, "  hello bob  ")
        bob.await { it.optJSONObject("add")?.optString("text") == "hello bob" }

        bob.call("send", "chatId" to chatId, "text" to "hi alice")
        // Collects the chat's message flow until the reply appears, for at most ten seconds; that
        // list must then hold both messages in send order.
        val seen = withTimeout(10_000) { Chats.messages(chatId).first { l -> l.any { it.text == "hi alice" } } }
        assertEquals(listOf("hello bob", "hi alice"), seen.map { it.text })
        bob.close()
    }

    @Test
    fun uploadComesBackFromFiles() = runBlocking {
        TestServer.signUp("up")
        // Given the Robolectric application before the upload runs.
        Server.init(RuntimeEnvironment.getApplication())
        val src = File.createTempFile("note", ".txt").apply { writeText("file body") }
        val url = Server.upload("profile", Uri.fromFile(src), "txt")
        // The upload answers with a server-relative path ending in the extension passed; it
        // doubles as the assertion message, so a failure shows the value.
        assertTrue(url, url.startsWith("/files/") && url.endsWith(".txt"))
        // resolve turns that path into a full URL, and fetching it must return the text written
        // above.
        assertEquals("file body", URL(Server.resolve(url)).readText())
    }

    @Test
    fun resetCheckTellsAccountsApart() = runBlocking {
        TestServer.signUp("pw")
        val mail = "${TestServer.unique("mail")}@mail.example"
        Auth.signOut()
        com.google.firebase.auth.FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, "secret1")
        Server.call("me")                                   // the token reaches the server
        // Registers a second account under the google.com provider with the mixed-case address the
        // check below looks up.
        WsClient("g" + TestServer.unique("g"), "someone.else@gmail.example", "google.com").close()

        // Four answers are checked: an unknown address, the Google account, the password account
        // and an address the server reports as no_email; upper-casing the inputs shows the lookup
        // ignores case.
        assertEquals("not_found", Server.resetCheck("nobody@mail.example"))
        assertEquals("google", Server.resetCheck("Someone.Else@gmail.example"))
        assertEquals("ok", Server.resetCheck(mail.uppercase()))
        assertEquals("no_email", Server.resetCheck("x@accounts.messenger.example"))
    }

    @Test
    fun badInputGetsItsError() = runBlocking {
        TestServer.signUp("bad")
        // Each pair holds the arguments and the expected error code: no arguments gives
        // bad_request, and an unknown otherUid gives not_found.
        for ((args, code) in listOf(arrayOf<Pair<String, Any?>>() to "bad_request", arrayOf<Pair<String, Any?>>("otherUid" to "no-such-user") to "not_found")) {
            try {
                Server.call("openDirect", *args)
                // Reached only if the call returned normally, so an accepted call fails the test
                // instead of passing quietly.
                fail("openDirect accepted ${args.toList()}")
            } catch (e: ServerException) {
                assertEquals(code, e.code)
            }
        }
    }
}
