/*
 * Covers live behaviour of ChatScreen with Rob's WsClient on the other side: text and replies,
 * read ticks, typing, swipe to reply, reactions, view-once pictures, mentions, voice note playback
 * and a member leaving a group. open() signs the app in, makes a direct chat or a group with Rob,
 * subscribes Rob to its messages and waits for the title. The helpers count nodes by text or tag
 * and poll for up to ten seconds; shown with n = 0 waits for a text to vanish.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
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
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()
    private val t get() = I18n.current

    /** Signs the app in, opens a direct chat with a second account (or the group [group] with it), subscribes that
     *  account to its messages and shows it. */
    private fun open(group: String? = null): Pair<WsClient, String> {
        runBlocking { TestServer.signUp("me") }
        val w = WsClient.withProfile("Rob")
        // A group has Rob as its only other member; without a group name, a direct chat is opened.
        val id = runBlocking { if (group == null) Chats.openDirectWith(w.uid) else Chats.createGroup(group, listOf(AppUser(w.uid, "Rob", "", null))) }
        w.sub("messages:$id")
        rule.setContent { QuickChatTheme { ChatScreen(id, {}, {}, {}) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(group ?: "Rob").fetchSemanticsNodes().isNotEmpty() }
        return w to id
    }
    private fun count(s: String) = rule.onAllNodesWithText(s).fetchSemanticsNodes().size
    private fun shown(s: String, n: Int = 1) = rule.waitUntil(10_000) { count(s) == n }
    /**
     * Looks for the tick by its TickState name used as a test tag, searching the unmerged tree
     * (the second argument is true).
     */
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
        // The app's own message shows SENT, and turns READ only after Rob calls markRead.
        tick(TickState.SENT)
        w.call("markRead", "chatId" to id)
        tick(TickState.READ)
    }

    @Test
    fun typingOfTheOtherAccountShows() {
        val (w, id) = open()
        // Typing set to true must show the indicator, and false must hide it again.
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
        // A 400 px swipe right from the bubble's left edge starts a reply to that message.
        rule.onNodeWithText("quote me").performTouchInput { swipeRight(left, left + 400f) }
        shown("quote me", 2)                                       // the message and the reply bar
        send("my answer")
        val sent = w.await { it.optJSONObject("add")?.optString("text") == "my answer" }.getJSONObject("add")
        // The reply carries the quoted text to the server as replyToText.
        assertEquals("quote me", sent.optString("replyToText"))
        shown("my answer")
        shown("quote me", 2)                                       // the message and the quote in the answer
    }

    @Test
    fun reactionOfTheOtherAccountShowsAndLongPressListsWhoReacted() {
        val (w, id) = open()
        send("react to me")
        val mid = w.await { it.optJSONObject("add")?.optString("text") == "react to me" }.getJSONObject("add").getString("id")
        // Rob reacts over the socket; the chip must show the emoji with a count of 1.
        w.call("setReaction", "chatId" to id, "messageId" to mid, "emoji" to "👍")
        shown("👍 1")
        rule.onNodeWithText("👍 1").performTouchInput { longClick() }
        shown(t.reactionsTitle)
        shown("Rob", 2)                                            // the title and the reactor row
    }

    @Test
    fun firstReactionFromTheActionSheetReachesTheOtherAccount() {
        val (w, id) = open()
        w.call("send", "chatId" to id, "text" to "like me")
        shown("like me")
        rule.onNodeWithText("like me").performTouchInput { longClick() }
        // Tapping the emoji in the action sheet reacts directly.
        rule.onNodeWithText("👍").performClick()
        shown(t.replyAction, 0)                                    // the sheet closed
        w.await { it.optJSONObject("update")?.optJSONObject("reactions")?.has("👍") == true }
        shown("👍 1")
    }

    @Test
    fun viewOncePictureOpensInTheViewerOnceThenShowsOpened() {
        val (w, id) = open()
        // With viewOnce true the screen shows a tap prompt instead of the picture.
        w.call("send", "chatId" to id, "imageUrl" to "${TestServer.url}/files/0123456789abcdef0123.jpg", "viewOnce" to true)
        shown(t.viewOnceTap)
        rule.onNodeWithText(t.viewOnceTap).performClick()
        // The back button inside a dialog marks the open viewer.
        val viewerClose = hasContentDescription(t.back) and hasAnyAncestor(isDialog())
        rule.waitUntil(10_000) { rule.onAllNodes(viewerClose).fetchSemanticsNodes().size == 1 }
        // Opening the picture must send viewed, which Rob receives as an update.
        w.await { it.optJSONObject("update")?.optBoolean("viewed") == true }
        rule.onNode(viewerClose).performClick()
        shown(t.viewOnceOpened)
        // Once opened, the view-once item is shown but no longer enabled.
        rule.onNodeWithText(t.viewOnceOpened).assertIsNotEnabled()
    }

    @Test
    fun pickedMentionLeavesTheCursorAfterTheName() {
        val (w, _) = open("Team")
        rule.onNode(hasSetTextAction()).performTextInput("hi @Ro")
        // Typing "@Ro" offers Rob, and picking him completes the name.
        rule.onNodeWithText("Rob").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("!")
        rule.onNodeWithContentDescription(t.send).performClick()
        val sent = w.await { it.has("add") }.getJSONObject("add")
        // The space after the name comes from the pick, so the typed "!" lands after it; the
        // mention is sent as Rob's uid.
        assertEquals("hi @Rob !", sent.getString("text"))
        assertEquals(w.uid, sent.getJSONArray("mentions").getString(0))
    }

    @Test
    fun voiceNotePlaysWithPauseSeekAndSpeed() {
        val (w, id) = open()
        val url = "${TestServer.url}/files/0123456789abcdef0123.m4a"
        w.call("send", "chatId" to id, "imageUrl" to url)
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("play").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithTag("play").performClick()   // the player can't open it yet: the note is let go, to be tried again
        rule.waitUntil(10_000) { VoiceNotePlayer.currentUrl == null }
        // Registers the url with ShadowMediaPlayer as 4000 ms long with no prepare delay, so the
        // second play can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(4000, 0))
        rule.onNodeWithTag("play").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("pause").fetchSemanticsNodes().size == 1 }
        // The seek bar's range must end at 4000, the note's length; setting progress to 2500 must
        // move the player there.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .assert(SemanticsMatcher("over the note's duration") { it.config[SemanticsProperties.ProgressBarRangeInfo].range.endInclusive == 4000f })
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2500f) }
        rule.waitUntil(10_000) { VoiceNotePlayer.positionMs == 2500 }
        // Tapping the speed chip steps it from 1× to 1.5×.
        rule.onNodeWithText("1×").performClick()
        shown("1.5×")
        // Pausing must turn the button back into play.
        rule.onNodeWithTag("pause").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("play").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun memberLeavingTheGroupShowsAsAnEvent() {
        val (w, id) = open("Team")
        // Rob leaves over the socket, and the screen must show the leave as a system event.
        w.call("leaveGroup", "chatId" to id)
        shown(t.sysLeft("Rob"))
    }
}
