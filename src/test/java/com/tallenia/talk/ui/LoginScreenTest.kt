/*
 * Drives the login, registration, password-reset and first-sign-in setup screens against the test
 * server and FirebaseAuth. Each test signs out before it renders, so the screens start with no
 * user. LoginScreen's first callback reports the outcome into done, and the tests wait on it or on
 * an error text.
 */
package com.tallenia.talk.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.TestServer
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Server
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()
    private val t get() = I18n.current
    /**
     * Stays null until LoginScreen reports. Tests wait for it to become non-null, then check that
     * it is true.
     */
    private var done: Boolean? = null

    private fun showLogin() {
        runBlocking { Auth.signOut() }
        rule.setContent { QuickChatTheme { LoginScreen({ done = it }, {}) } }
    }

    /**
     * Waits up to 10 seconds for at least one node showing the text. A timeout fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registerThenTheSameUsernameIsTaken() {
        showLogin()
        val u = TestServer.unique("rg")
        // performScrollTo brings a control into view first, since the form can run past the
        // visible area.
        rule.onNodeWithText(t.newAccount).performScrollTo().performClick()
        rule.onNodeWithText(t.yourName).performTextInput("Rana Reg")
        rule.onNodeWithText(t.usernameLatin).performTextInput(u)
        rule.onNodeWithText(t.passwordMin).performTextInput("secret1")
        rule.onNodeWithText(t.createAccount).performScrollTo().performClick()
        rule.waitUntil(10_000) { done != null }
        assertEquals(true, done)
        // The server's "me" reply must carry the username exactly as it was typed.
        assertEquals(u, runBlocking { Server.call("me") as JSONObject }.getString("username"))

        // The form keeps its filled fields after sign-out. Pressing create again with the same
        // username must therefore give the taken error.
        runBlocking { Auth.signOut() }
        rule.onNodeWithText(t.createAccount).performScrollTo().performClick()
        waitFor(t.errUsernameTaken)
    }

    @Test
    fun logInByUsernameAndByEmailAndAWrongPasswordIsRefused() {
        val fa = FirebaseAuth.getInstance()
        val name = TestServer.unique("li")
        val mail = "${TestServer.unique("li")}@mail.example"
        // Creates two Firebase accounts directly: one under the email that a username login maps
        // to, and one under a plain email. createUserWithEmailAndPassword signs the new user in,
        // so the uid is read right after each one, and both are signed out at the end.
        val uids = runBlocking {
            Auth.signOut()
            listOf("$name@accounts.messenger.example" to "secret1", mail to "secret2")
                .map { (m, p) -> fa.createUserWithEmailAndPassword(m, p).await(); fa.currentUser!!.uid }
                .also { fa.signOut() }
        }
        showLogin()
        // The screen has to accept a leading @ on a username and an email in a different case,
        // since each one must still sign in as its own uid.
        for ((i, login) in listOf("@$name" to "secret1", mail.uppercase() to "secret2").withIndex()) {
            rule.onNodeWithText(t.emailOrUsername).performTextReplacement(login.first)
            rule.onNodeWithText(t.password).performTextReplacement("wrong-one")
            // Index 1 picks the second node labelled t.login, the one that submits. Another node
            // shows the same label.
            rule.onAllNodesWithText(t.login)[1].performScrollTo().performClick()
            waitFor(t.errWrongCredentials)
            rule.onNodeWithText(t.password).performTextReplacement(login.second)
            rule.onAllNodesWithText(t.login)[1].performScrollTo().performClick()
            rule.waitUntil(10_000) { done != null }
            assertEquals(uids[i], Auth.uid)
            runBlocking { Auth.signOut() }
            // Resetting done makes the next round wait for a fresh result.
            done = null
        }
    }

    @Test
    fun resetForAnUnknownEmailSaysSo() {
        showLogin()
        rule.onNodeWithText(t.emailOrUsername).performTextInput("${TestServer.unique("nobody")}@mail.example")
        rule.onNodeWithText(t.forgotPassword).performScrollTo().performClick()
        waitFor(t.errResetNotFound)
    }

    @Test
    fun setupAfterFirstSignInCreatesTheProfile() {
        val u = TestServer.unique("su")
        runBlocking {
            Auth.signOut()
            // The Firebase account is created with no profile on the server, which is the state
            // SetupScreen completes.
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("${u}@mail.example", "secret1").await()
        }
        var finished = false
        rule.setContent { QuickChatTheme { SetupScreen { finished = true } } }
        rule.onNodeWithText(t.yourName).performTextInput("Sami Setup")
        rule.onNodeWithText(t.usernameLatin).performTextInput("@" + u.uppercase())
        rule.onNodeWithText(t.letsStart).performClick()
        rule.waitUntil(10_000) { finished }
        val me = runBlocking { Server.call("me") as JSONObject }
        // The test expects exactly u back after typing "@" plus u in upper case, so the @ and the
        // case change must be undone before the profile is saved.
        assertEquals("Sami Setup" to u, me.getString("name") to me.getString("username"))
    }
}
