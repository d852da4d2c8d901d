/*
 * Tests the new direct chat and new group screens. Each test signs up an account and creates other
 * accounts through WsClient, then finds them by username in a search field. The screens' result
 * callbacks are recorded, and the created chat is checked against the server.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewChatScreensTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()
    private val s get() = I18n.current

    /**
     * Reads the account's generated username from the server's "me" reply.
     */
    private fun username(c: WsClient) = (c.call("me") as JSONObject).getString("username")

    /** Searches for [c] by username and taps its row. */
    private fun pick(c: WsClient, name: String, field: Int) {
        // Replacing the text clears the previous query before the next search.
        rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(username(c))
        // The "@username" row signals that results have arrived. The tap then targets the display
        // name.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("@${username(c)}").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun searchOpensTheDirectChat() {
        val nora = WsClient.withProfile("nora")
        val me = runBlocking { TestServer.signUp("seeker") }
        var opened: String? = null
        rule.setContent { QuickChatTheme { NewChatScreen({}, { opened = it }) } }
        pick(nora, "nora", 0)
        rule.waitUntil(10_000) { opened != null }
        // A direct chat id is the two uids sorted and joined with "_". For example, uids b and a
        // give "a_b", the same id from either side.
        assertEquals(listOf(me, nora.uid).sorted().joinToString("_"), opened)
        nora.close()
    }

    @Test
    fun aGroupWithTwoMembers() {
        val gina = WsClient.withProfile("gina")
        val gabe = WsClient.withProfile("gabe")
        val me = runBlocking { TestServer.signUp("host") }
        var created: String? = null
        rule.setContent { QuickChatTheme { NewGroupScreen({}, { created = it }) } }
        rule.onNodeWithText(s.groupName).performTextInput("Trio")
        pick(gina, "gina", 1)
        pick(gabe, "gabe", 1)
        rule.onNodeWithContentDescription(s.create).performClick()
        rule.waitUntil(10_000) { created != null }
        // The chat flow can emit null before the chat loads, so the test waits for the first
        // non-null value, for at most 10 seconds.
        val chat = runBlocking { withTimeout(10_000) { Chats.chat(created!!).first { it != null }!! } }
        // The members must include the creating account as well as both picked users.
        assertEquals("Trio" to setOf(me, gina.uid, gabe.uid), chat.title to chat.members.toSet())
        gina.close(); gabe.close()
    }
}
