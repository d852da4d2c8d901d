/*
 * Tests the chat list screen under Robolectric against a test server that is started once for the
 * class. Other accounts, driven through WsClient, open direct chats with the app's account and
 * write to it, so the list has rows to filter, pin, search, select and delete. Each test renders
 * the screen with show(), acts through the small gesture helpers and waits with shown(). The only
 * callback recorded is the one that opens a chat, whose argument lands in opened.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class ChatsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()
    /**
     * A getter rather than a stored value, so every use reads whichever language I18n holds at
     * that moment.
     */
    private val t get() = I18n.current
    /**
     * Holds the chat id that ChatsScreen passes to its first callback. It stays null until a row
     * is tapped.
     */
    private var opened: String? = null
    /**
     * JUnit builds a new instance for each test, so each test signs up its own "home" account.
     * That happens on the first call to friend(), before the screen is shown.
     */
    private val me by lazy { runBlocking { TestServer.signUp("home") } }

    /** Another account opens a direct chat with the app's account and writes [text]; gives the chat id. */
    private fun friend(name: String, text: String): String {
        val w = WsClient.withProfile(name)
        // The chat id comes back as the call's untyped result and is cast to String. Opening the
        // chat before sending gives the message a target.
        val id = w.call("openDirect", "otherUid" to me) as String
        w.call("send", "chatId" to id, "text" to text)
        return id
    }
    private fun show(until: String) {
        // Only the open-chat callback is recorded. The other five are no-ops, so taps that would
        // navigate elsewhere have no effect here.
        rule.setContent { QuickChatTheme { ChatsScreen({ opened = it }, {}, {}, {}, {}, {}) } }
        shown(until)
    }
    /**
     * Polls for up to 10 seconds until the text's presence equals present. With present = false it
     * waits for the text to disappear, and a timeout fails the test.
     */
    private fun shown(s: String, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() == present }
    private fun click(s: String) = rule.onNodeWithText(s).performClick()
    private fun icon(s: String) = rule.onNodeWithContentDescription(s).performClick()
    private fun longPress(s: String) = rule.onNodeWithText(s).performTouchInput { longClick() }
    /**
     * onNode needs exactly one match, so this works only while a single editable text field is on
     * screen.
     */
    private fun type(s: String) = rule.onNode(hasSetTextAction()).performTextInput(s)
    /**
     * Gives the y of the node's top edge within the root. A smaller value means the row sits
     * higher in the list.
     */
    private fun top(s: String) = rule.onNodeWithText(s).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun chatMadeByAnotherAccountAppearsAndOpens() {
        val id = friend("Bob", "hello there")
        show("hello there")
        click("Bob")
        assertEquals(id, opened)
    }

    @Test
    fun unreadFilterAndFavourites() {
        friend("Una", "unread one")
        val rea = WsClient.withProfile("Rea")
        runBlocking { Chats.sendText(Chats.openDirectWith(rea.uid), "read one") }   // my own message leaves it read
        show("read one")
        // Rea's chat holds only the account's own message, so the unread filter must hide it while
        // Una's row stays.
        click(t.filterUnread)
        shown("Rea", false)
        rule.onNodeWithText("Una").assertExists()
        click(t.filterCustom)
        shown(t.customEmptyTitle)
        click(t.filterAll)
        // The long press opens the row's menu. Its add-to-custom entry is what moves Rea into the
        // custom filter checked next.
        longPress("Rea"); click(t.addToCustom)
        click(t.filterCustom)
        shown("Rea"); shown("Una", false)
    }

    @Test
    fun userTabCreatedFilledAndDeleted() {
        friend("Tia", "in the tab"); friend("Ned", "left out")
        show("left out")
        // Creates a user tab named Work. The tab icon is found by its content description, and
        // type() fills the one text field in the dialog.
        icon(t.getNewTab()); type("Work"); click(t.create)
        longPress("Tia"); click(t.getAddToTab()); click(t.add)
        click("Work")
        shown("Ned", false); shown("Tia")
        // A long press on the tab itself, then delete, removes it. Ned's chat shows again because
        // the list falls back to all chats.
        longPress("Work"); click(t.delete)
        shown("Work", false); shown("Ned")
    }

    @Test
    fun pinnedChatSortsFirstAndTheSixthPinIsRefused() {
        val ids = (1..6).map { friend("Pin$it", "m$it") }
        show("m1")
        // Before any pin, Pin6 has the latest message and sits above Pin1, so the list is ordered
        // newest first.
        assertTrue(top("Pin1") > top("Pin6"))
        longPress("Pin1"); click(t.pinChat)
        // Reordering after a pin is not immediate, so the test polls the positions instead of
        // reading them once.
        rule.waitUntil(5_000) { top("Pin1") < top("Pin6") }
        // Pin2 to Pin5 bring the count to five pins. Pin6, the sixth, must be refused with the
        // limit toast and must stay unpinned, which is what ids[5] checks.
        for (n in 2..6) { longPress("Pin$n"); click(t.pinChat) }
        assertEquals(t.pinLimitReached, ShadowToast.getTextOfLatestToast())
        assertFalse(PinnedChats.isPinned(ids[5]))
    }

    @Test
    fun searchFindsAMessageAndOpensItsChat() {
        val id = friend("Sam", "the needle is here"); friend("Ola", "nothing")
        show("nothing")
        icon(t.search); type("needle")
        shown("Sam")
        click("Sam")
        assertEquals(id, opened)
    }

    @Test
    fun selectionMarksTwoChatsReadAndSendsOneTextToBoth() {
        friend("Ann", "from ann"); friend("Ben", "from ben")
        show("from ann"); shown("from ben")
        click(t.filterUnread)
        // Selection mode is reached through the overflow menu. Under the unread filter, marking
        // both chats read should drop both rows.
        icon(t.more); click(t.select); click("Ann"); click("Ben"); icon(t.markReadShort)
        shown("Ann", false); shown("Ben", false)
        click(t.filterAll)
        icon(t.more); click(t.select); click("Ann"); click("Ben"); icon(t.broadcastShort)
        type("to both"); click(t.send)
        // Two nodes carrying "to both" means the broadcast reached both chats, one row preview
        // each.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("to both").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun deleteAChat() {
        friend("Del", "bye"); friend("Kim", "stay")
        show("bye"); shown("stay")
        longPress("Del"); click(t.deleteChat); click(t.delete)
        shown("Del", false)
        rule.onNodeWithText("Kim").assertExists()
    }
}
