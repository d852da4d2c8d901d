/*
 * Tests the user profile dialog opened by username. It must show the profile's about text and
 * username, and its chat button must lead to the direct chat id, once OpenChatLauncher has turned
 * the uid into a chat.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileDialogTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()

    @Test
    fun aProfileOpensByUsernameAndItsChatButtonOpensTheDirectChat() {
        val pat = WsClient.withProfile("patty")
        // Sets an about text whose appearance shows that the profile has loaded.
        pat.call("setAbout", "about" to "Loves maps")
        val username = (pat.call("me") as JSONObject).getString("username")
        val me = runBlocking { TestServer.signUp("viewer") }
        var opened: String? = null
        // As AppNav joins it: the dialog hands over a uid, the launcher turns it into the chat id.
        rule.setContent {
            // me is the viewing account's uid, passed so the dialog knows whose side it opens
            // from.
            QuickChatTheme { UserProfileByUsername(username, me, {}, OpenChatLauncher(rememberCoroutineScope()) { opened = it }) }
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Loves maps").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("@$username").assertExists()
        rule.onNodeWithText(I18n.current.chat).performClick()
        rule.waitUntil(10_000) { opened != null }
        // The expected id is both uids sorted and joined with "_", the same form of direct chat id
        // that NewChatScreensTest checks.
        assertEquals(listOf(me, pat.uid).sorted().joinToString("_"), opened)
        pat.close()
    }
}
