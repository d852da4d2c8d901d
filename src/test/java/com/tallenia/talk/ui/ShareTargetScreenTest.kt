/*
 * Tests the screen that sends shared text to a chosen chat. One test sends the same text to two
 * direct chats in turn and checks both the reported ids and the messages. The other test shares
 * into a chat the server refuses, and checks that a toast appears and that nothing is reported
 * sent.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.tallenia.talk.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTargetScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule(StandardTestDispatcher())   // a failure toasts after the server's reply

    @Test
    fun sharedTextGoesToTwoChats() {
        val friends = listOf(WsClient.withProfile("amal"), WsClient.withProfile("basil"))
        runBlocking { TestServer.signUp("sharer") }
        val ids = runBlocking { friends.map { Chats.openDirectWith(it.uid) } }
        val sent = mutableListOf<String>()
        // Bumping round after each reported send changes the key. That recreates ShareTargetScreen
        // fresh for the next share.
        var round by mutableStateOf(0)
        // The screen opens once per share, as AppNav opens it for each shared text.
        rule.setContent { QuickChatTheme { key(round) { ShareTargetScreen("see you at six", { sent += it; round++ }, {}) } } }
        for ((i, name) in listOf("amal", "basil").withIndex()) {
            rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(name).performClick()
            // Waits until the i-th share is reported before the next row is tapped, so the
            // recorded ids follow the tap order.
            rule.waitUntil(10_000) { sent.size == i + 1 }
        }
        assertEquals(ids, sent)
        // Each chat's message flow must come to contain the shared text within 10 seconds.
        for (id in ids) runBlocking { withTimeout(10_000) { Chats.messages(id).first { l -> l.any { it.text == "see you at six" } } } }
        friends.forEach { it.close() }
    }

    @Test
    fun aShareTheServerRefusesIsToastedAndNotReportedSent() {
        runBlocking { TestServer.signUp("sharer"); Chats.openDirectWith("official") }   // only admins write there
        val sent = mutableListOf<String>()
        rule.setContent { QuickChatTheme { ShareTargetScreen("see you at six", { sent += it }, {}) } }
        // The chat opened with "official" is listed under the title "Official".
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Official").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Official").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == I18n.current.errServer }
        // The refused share must not reach the sent callback at all.
        assertTrue(sent.isEmpty())
    }
}
