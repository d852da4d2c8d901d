/*
 * Robolectric tests of how MainActivity chooses its first screen: login or the chats list
 * depending on the sign-in state, and a chat, the share picker or a profile depending on the
 * launch intent. Each screen is recognised by waiting for one of its localized I18n texts, against
 * the shared TestServer started once for the class.
 */
package com.tallenia.talk

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Server
import com.tallenia.talk.ui.I18n
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each read takes the strings current at that moment.
     */
    private val t get() = I18n.current

    /**
     * Each scenario is closed by use before the next launch, so every launch starts a fresh
     * activity.
     */
    private fun launch(i: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(i)

    /**
     * Waits up to 15 seconds for any node whose text contains the string, and throws on timeout;
     * substring matching lets a text inside a longer label count.
     */
    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun loginWhenSignedOutChatsWhenSignedIn() {
        // Both the Firebase session and the server socket are reset, so the first launch must land
        // on the login screen, recognised by its forgot-password text.
        FirebaseAuth.getInstance().signOut()
        Server.disconnect()
        launch().use { shows(t.forgotPassword) }
        // signUp leaves a fresh account signed in, so the second launch shows the chats tab.
        runBlocking { TestServer.signUp("main") }
        launch().use { shows(t.tabChats) }
    }

    @Test
    fun launchIntentsOpenTheChatTheSharePickerAndTheProfile() {
        val bob = WsClient.withProfile("bob")
        // The other account's own handle builds the profile link opened last, and is then looked
        // for with an @ before it.
        val handle = (bob.call("me") as JSONObject).getString("username")
        runBlocking { TestServer.signUp("intents") }
        val chatId = runBlocking { Chats.openDirectWith(bob.uid) }
        val app = RuntimeEnvironment.getApplication()

        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHAT_ID, chatId)).use {
            shows(t.typeMessage)
            rule.onNodeWithContentDescription(t.back).performClick()       // back from the chat returns to the chats list
            shows(t.tabChats)
        }
        // A plain-text ACTION_SEND opens the forward-to picker instead of a chat.
        launch(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "shared words")).use { shows(t.forwardTo) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/u/$handle")).setClass(app, MainActivity::class.java))
            .use { shows("@$handle") }
    }
}
