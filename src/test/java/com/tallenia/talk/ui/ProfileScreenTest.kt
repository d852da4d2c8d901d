package com.tallenia.talk.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tallenia.talk.TestServer
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        val uid = runBlocking { TestServer.signUp("pf", "Old Name") }
        rule.setContent { QuickChatTheme { ProfileScreen {} } }
        waitFor("Old Name")
        rule.onNodeWithText(s.yourName).performTextReplacement("New Name")
        rule.onNodeWithText(s.about).performTextInput("Out hiking")
        rule.onNodeWithText(s.save).performScrollTo().performClick()
        waitFor(s.saved)
        val user = runBlocking { Chats.userProfile(uid)!! }
        assertEquals("New Name" to "Out hiking", user.name to user.about)

        rule.onNodeWithText(s.changePassword).performScrollTo().performClick()
        rule.onNodeWithText(s.getCurrentPassword()).performTextInput("wrong-one")
        rule.onNodeWithText(s.newPassword).performTextInput("secret2")
        rule.onAllNodesWithText(s.save).onLast().performClick()
        waitFor(s.getErrWrongOldPassword())
    }
}
