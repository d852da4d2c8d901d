/*
 * Tests the profile screen. It saves a new name and about text and checks them on the server. It
 * then checks that the change-password dialog refuses a wrong current password and accepts the
 * right one on a phone-sized screen.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.TestServer
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun saveNameAndAboutThenAWrongCurrentPasswordIsRefused() {
        val s = I18n.current
        // Signs up with the display name "Old Name". The second test shows that signUp's password
        // is "secret1".
        val uid = runBlocking { TestServer.signUp("pf", "Old Name") }
        rule.setContent { QuickChatTheme { ProfileScreen {} } }
        // The profile loads asynchronously, so the fields must hold the old name before they are
        // edited.
        waitFor("Old Name")
        // The name field already has text, so it is replaced. The empty about field only takes
        // input.
        rule.onNodeWithText(s.yourName).performTextReplacement("New Name")
        rule.onNodeWithText(s.about).performTextInput("Out hiking")
        rule.onNodeWithText(s.save).performScrollTo().performClick()
        waitFor(s.saved)
        // Reads the profile back from the server, so the assertion covers the save and not only
        // the screen.
        val user = runBlocking { Chats.userProfile(uid)!! }
        assertEquals("New Name" to "Out hiking", user.name to user.about)

        rule.onNodeWithText(s.changePassword).performScrollTo().performClick()
        rule.onNodeWithText(s.getCurrentPassword()).performTextInput("wrong-one")
        rule.onNodeWithText(s.newPassword).performTextInput("secret2")
        // onLast picks the dialog's save button. The screen's own save button carries the same
        // label.
        rule.onAllNodesWithText(s.save).onLast().performClick()
        waitFor(s.getErrWrongOldPassword())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun changePasswordDialogOpensAndTakesAtAPhonesWidth() {
        val s = I18n.current
        runBlocking { TestServer.signUp("pw") }
        rule.setContent { QuickChatTheme { ProfileScreen {} } }
        rule.onNodeWithText(s.changePassword).performScrollTo().performClick()
        rule.onNodeWithText(s.getCurrentPassword()).performTextInput("secret1")
        rule.onNodeWithText(s.newPassword).performTextInput("secret2")
        rule.onAllNodesWithText(s.save).onLast().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s.newPassword).fetchSemanticsNodes().isEmpty() }   // saved and closed
        val fa = FirebaseAuth.getInstance()
        // Signing in with the new password throws if the change did not reach Firebase, which
        // fails the test.
        runBlocking { fa.signInWithEmailAndPassword(fa.currentUser!!.email!!, "secret2").await() }
    }
}
