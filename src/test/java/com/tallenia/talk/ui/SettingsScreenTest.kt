/*
 * Tests the settings screen: dark mode and language restored from the server after local data is
 * cleared, unblocking, the support chat, sign-out, account deletion and the update check. show()
 * signs up a fresh account and forces English before rendering. The screen's sign-out and
 * open-chat callbacks are recorded in signedOut and opened.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.tallenia.talk.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")   // every row on screen, so none is left uncomposed by the lazy list
class SettingsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    // Effects run on the main looper as in the app (the default unconfined dispatcher resumes them on I/O threads).
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val t get() = I18n.current
    private var opened: String? = null
    private var signedOut = false

    /** A fresh account in English, on the settings screen. */
    private fun show(prefix: String): String {
        val uid = runBlocking { TestServer.signUp(prefix) }
        // Forces English, so a language picked in an earlier test does not carry over into the
        // labels looked up through t.
        I18n.applyRemote(ctx, "en")
        rule.setContent { QuickChatTheme { SettingsScreen({}, { signedOut = true }, { opened = it }) } }
        return uid
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun darkModeAndLanguageSurviveARestartThroughPull() {
        show("theme")
        rule.onNodeWithText(t.modeDark).performClick()
        // The Arabic option is found by its Arabic name, so it must be shown in its own language.
        rule.onNodeWithText("العربية").performClick()
        waitFor(Str.AR.settings)
        assertEquals(DarkMode.DARK, AppTheme.darkMode)

        // Clearing the preferences and re-running init mimics a fresh start with no local
        // settings. Dark mode then falls back to LIGHT.
        ctx.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit().clear().commit()
        I18n.init(ctx); AppTheme.init(ctx)
        assertEquals(DarkMode.LIGHT, AppTheme.darkMode)
        // Pulls again on every poll until the server's stored language and theme have been applied
        // locally.
        rule.waitUntil(10_000) {
            runBlocking { UserSettings.pull(ctx) }
            I18n.code == "ar" && AppTheme.darkMode == DarkMode.DARK
        }
    }

    @Test
    fun unblockEmptiesTheBlockedList() {
        val bob = WsClient.withProfile("bob")
        show("blocker")
        // Blocking is done directly through Chats. The screen has to list bob and then show the
        // empty text after unblock.
        runBlocking { Chats.setBlocked(bob.uid, true) }
        rule.onNodeWithText(t.blockedUsers).performClick()
        waitFor("bob")
        rule.onNodeWithText(t.unblock).performClick()
        waitFor(t.noBlockedUsers)
        bob.close()
    }

    @Test
    fun contactUsOpensTheSupportChat() {
        show("help")
        rule.onNodeWithText(t.getContactUs()).performClick()
        rule.onNodeWithText(t.getContactViaChat()).performClick()
        rule.waitUntil(10_000) { opened != null }
        // Calling openSupport again must give the same chat id that the screen opened.
        assertEquals(runBlocking { Chats.openSupport() }, opened)
    }

    @Test
    fun signOutLeavesForLogin() {
        show("leaver")
        rule.onNodeWithText(t.signOut).performClick()
        rule.waitUntil(10_000) { signedOut }
        assertNull(Auth.uid)
    }

    @Test
    fun deleteAccountAfterConfirmRemovesIt() {
        val bob = WsClient.withProfile("witness")
        val uid = show("gone")
        rule.onNodeWithText(t.deleteAccount).performClick()
        rule.onNodeWithText(t.delete).performClick()
        rule.waitUntil(10_000) { signedOut }
        assertNull(Auth.uid)
        // The witness account looks up the deleted user. Both a null and a JSON null reply count
        // as gone.
        assertTrue(bob.call("userProfile", "target" to uid).let { it == null || it == JSONObject.NULL })
        bob.close()
    }

    @Test
    fun updateOfferedOnlyWhenVersionIsNewer() {
        show("upd")
        // As set here, version 78 counts as not newer, so the check toasts up-to-date. Version 79
        // counts as newer, so a download starts.
        TestServer.server.setLatestVersion(78, "1.4.43")
        rule.onNodeWithText(t.updateApp).performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == t.upToDate }

        TestServer.server.setLatestVersion(79, "1.4.44")
        rule.onNodeWithText(t.updateApp).performClick()
        waitFor(t.downloadingUpdate)
        // Restores 78 on the class-wide server, so later tests start with no update pending.
        TestServer.server.setLatestVersion(78, "1.4.43")
    }
}
