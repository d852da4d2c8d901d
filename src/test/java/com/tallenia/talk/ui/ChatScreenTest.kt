package com.tallenia.talk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeRight
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()
    private val t get() = I18n.current

    /** Signs the app in, opens a direct chat with a second account (subscribed to its messages) and shows it. */
    private fun open(): Pair<WsClient, String> {
        runBlocking { TestServer.signUp("me") }
        val w = WsClient.withProfile("Rob")
        val id = runBlocking { Chats.openDirectWith(w.uid) }
        w.sub("messages:$id")
        rule.setContent { QuickChatTheme { ChatScreen(id, {}, {}, {}) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Rob").fetchSemanticsNodes().isNotEmpty() }
        return w to id
    }
    private fun count(s: String) = rule.onAllNodesWithText(s).fetchSemanticsNodes().size
    private fun shown(s: String, n: Int = 1) = rule.waitUntil(10_000) { count(s) == n }
    private fun tick(s: TickState) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(s.name, true).fetchSemanticsNodes().isNotEmpty() }
    private fun send(s: String) {
        rule.onNode(hasSetTextAction()).performTextInput(s)
        rule.onNodeWithContentDescription(t.send).performClick()
    }

    @Test
    fun textReachesTheOtherAccountItsReplyComesLiveAndTheTickTurnsRead() {
        val (w, id) = open()
        send("hello rob")
        w.await { it.optJSONObject("add")?.optString("text") == "hello rob" }
        shown("hello rob")
        w.call("send", "chatId" to id, "text" to "hi back")
        shown("hi back")
        tick(TickState.SENT)
        w.call("markRead", "chatId" to id)
        tick(TickState.READ)
    }

    @Test
    fun typingOfTheOtherAccountShows() {
        val (w, id) = open()
        w.call("typing", "chatId" to id, "typing" to true)
        shown(t.typingNow)
        w.call("typing", "chatId" to id, "typing" to false)
        shown(t.typingNow, 0)
    }

    @Test
    fun swipedMessageIsQuotedByTheReply() {
        val (w, id) = open()
        w.call("send", "chatId" to id, "text" to "quote me")
        shown("quote me")
        rule.onNodeWithText("quote me").performTouchInput { swipeRight(left, left + 400f) }
        shown("quote me", 2)                                       // the message and the reply bar
        send("my answer")
        val sent = w.await { it.optJSONObject("add")?.optString("text") == "my answer" }.getJSONObject("add")
        assertEquals("quote me", sent.optString("replyToText"))
        shown("my answer")
        shown("quote me", 2)                                       // the message and the quote in the answer
    }

    @Test
    fun reactionOfTheOtherAccountShowsAndLongPressListsWhoReacted() {
        val (w, id) = open()
        send("react to me")
        val mid = w.await { it.optJSONObject("add")?.optString("text") == "react to me" }.getJSONObject("add").getString("id")
        w.call("setReaction", "chatId" to id, "messageId" to mid, "emoji" to "👍")
        shown("👍 1")
        rule.onNodeWithText("👍 1").performTouchInput { longClick() }
        shown(t.reactionsTitle)
        shown("Rob", 2)                                            // the title and the reactor row
    }
}
