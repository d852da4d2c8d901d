/*
 * Tests the calls tab of ChatsScreen. A call started through Calls must appear in the log, and its
 * video button must start an outgoing video CallActivity. A voice call to a peer whose account was
 * deleted must only toast an error, and the overflow menu must clear the log. The rule runs
 * effects on a StandardTestDispatcher, so clicks and their coroutines are awaited with waitUntil
 * instead of asserted at once.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.tallenia.talk.call

import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.ui.ChatsScreen
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.QuickChatTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallsTabTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule(StandardTestDispatcher())   // effects resume on the main thread, as in the app

    @Test
    fun callsTabListsTheLogCallsAgainAndClearsIt() {
        val t = I18n.current
        val peer = WsClient.withProfile("Peer")
        // Starting a call before the screen is set gives the log one entry bearing the peer's
        // name.
        runBlocking { TestServer.signUp("dialer"); Calls.startCall(peer.uid, "Peer", false) }
        // All six callbacks are no-ops; only the calls tab is exercised.
        rule.setContent { QuickChatTheme { ChatsScreen({}, {}, {}, {}, {}, {}) } }
        rule.onNodeWithText(t.tabCalls).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Peer").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription(t.videoCall).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        // nextStartedActivity also takes the start off the queue. That is why the later peek must
        // find none if the failed call opens nothing.
        val started = app.nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component!!.className)
        // The one assertion needs both extras true: outgoing and video.
        assertEquals(true, started.getBooleanExtra("outgoing", false) && started.getBooleanExtra("video", false))
        // A peer who is gone can't be called: the failure is toasted, no call screen opens.
        peer.call("deleteAccount")
        rule.onNodeWithContentDescription(t.voiceCall).performClick()
        // The toast text must be the localized chat-not-found error.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == t.errChatNotFound }
        assertNull(app.peekNextStartedActivity())

        rule.onNodeWithContentDescription(t.more).performClick()
        // The same label is clicked twice, for the menu entry and then a second node bearing the
        // same text.
        rule.onNodeWithText(t.clearCallLog).performClick()
        rule.onNodeWithText(t.clearCallLog).performClick()
        // The empty-state title shows once the log has no entries.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t.callsEmptyTitle).fetchSemanticsNodes().isNotEmpty() }
        peer.close()
    }
}
