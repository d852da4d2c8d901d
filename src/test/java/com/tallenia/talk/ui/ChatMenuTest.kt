/*
 * Tests the chat screen's top bar and overflow menu against the test server: starting a call,
 * mute, block, report, wallpaper, deleting the chat, and renaming and managing a group. Each
 * action is checked on the server, on the second account's socket, or through what the screen
 * shows back. open() signs the app in, creates Rob through a WsClient, makes the chat with chatOf
 * and waits for the title. Several waits look for the state the server pushed back rather than the
 * local change.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.tallenia.talk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatMenuTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule(StandardTestDispatcher())   // effects resume on the main thread, as in the app
    private val t get() = I18n.current
    /**
     * Counts calls to the screen's back callback; deleting the chat must make it exactly one.
     */
    private var backs = 0

    /** Signs the app in and shows a direct chat with a second account, or the chat [chatOf] makes with it. */
    private fun open(title: String = "Rob", chatOf: (WsClient) -> String = { runBlocking { Chats.openDirectWith(it.uid) } }): Pair<WsClient, String> {
        runBlocking { TestServer.signUp("me") }
        val w = WsClient.withProfile("Rob")
        val id = chatOf(w)
        rule.setContent { QuickChatTheme { ChatScreen(id, { backs++ }, {}, {}) } }
        shown(title)
        return w to id
    }
    private fun shown(s: String, n: Int = 1) = rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().size == n }
    /**
     * Opens the overflow menu through its More description and taps the given item.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription(t.more).performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun callButtonStartsAnOutgoingCall() {
        open()
        rule.onNodeWithContentDescription(t.voiceCall).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The shadow application only records started activities; waiting for one keeps the check
        // from racing the click's coroutine.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val started = app.nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // Each extra's default is the opposite of the expected value, so a missing extra fails the
        // check: outgoing must be true, video false, and the peer name Rob.
        assertEquals(listOf(true, false, "Rob"), listOf(started.getBooleanExtra("outgoing", false),
            started.getBooleanExtra("video", true), started.getStringExtra("peerName")))
    }

    @Test
    fun muteBlockAndReportFromTheMenuReachTheServer() {
        val (w, id) = open()
        menu(t.muteChat)
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == t.mutedDone }
        // Opens the menu by hand, because the check is that it now offers unmute.
        rule.onNodeWithContentDescription(t.more).performClick()
        shown(t.unmuteChat)                                        // the server's me:muted came back
        rule.onNodeWithText(t.block).performClick()
        shown(t.youBlocked)                                        // the banner stands in for the input
        rule.onNodeWithText(t.unblock).performClick()
        shown(t.typeMessage)
        menu(t.report)
        // Targets the text field inside the report dialog, not the chat input.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("spam")
        rule.onNodeWithText(t.send).performClick()
        // The server's stored reports must include one naming this chat with Rob as the target.
        rule.waitUntil(10_000) { TestServer.server.reports.any { it.optString("chatId") == id && it.optString("targetUid") == w.uid } }
    }

    @Test
    fun wallpaperChoiceReachesTheChatAndDeleteChatGoesBack() {
        val (w, id) = open()
        // Rob listens on the chat topic so the wallpaper change reaches his socket.
        w.sub("chat:$id")
        menu(t.changeWallpaper)
        // w02 is the tile's tag and also the value expected in the chat data.
        rule.onNodeWithTag("w02").performClick()
        rule.waitForIdle()                                         // the request leaves before the test thread blocks
        w.await { it.optString("topic") == "chat:$id" && it.optJSONObject("data")?.optString("wallpaper") == "w02" }
        menu(t.deleteChat)
        rule.onNodeWithText(t.delete).performClick()
        // A count of exactly one shows the screen went back once after deleting.
        rule.waitUntil(10_000) { backs == 1 }
    }

    @Test
    fun groupInfoRenamesAddsAMemberAndMakesAdmin() {
        // Bob first gets a direct chat with the app so he can be offered as a member later; Rob
        // goes into the group Team.
        open("Team") { w ->
            val bob = WsClient.withProfile("Bob")
            runBlocking { Chats.openDirectWith(bob.uid); Chats.createGroup("Team", listOf(AppUser(w.uid, "Rob", "", null))) }
        }
        // Tapping the title opens group info.
        rule.onNodeWithText("Team").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Crew")
        rule.onNodeWithText(t.rename).performClick()
        shown("Crew", 2)                                           // the field and the top bar
        rule.onNodeWithText(t.addMembers).performClick()
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText(t.add).performClick()
        shown(t.membersCount(3), 2)                                // the top bar and the sheet
        shown(t.sysAddedMember("Bob"))                             // the server's event in the chat
        // Only the first make-admin button is tapped; two admin badges must follow.
        rule.onAllNodesWithContentDescription(t.makeAdmin).onFirst().performClick()
        shown(t.adminBadge, 2)                                     // me and the new admin, as the server pushed them
    }
}
