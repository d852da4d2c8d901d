/*
 * Tests the shared media screen for a chat. The test uploads an image and a text file, then checks
 * that the media tab holds one item and that the files tab shows the file's sent name and size.
 */
package com.tallenia.talk.ui

import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SharedMediaScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    @get:Rule val rule = createComposeRule()

    @Test
    fun listsAnUploadedImageAndAFile() {
        val s = I18n.current
        val other = WsClient.withProfile("media")
        runBlocking { TestServer.signUp("keeper") }
        val chatId = runBlocking { Chats.openDirectWith(other.uid) }
        // 64 zero bytes are enough to upload as an image.
        val pic = File.createTempFile("pic", ".jpg").apply { writeBytes(ByteArray(64)) }
        // "file body" is 9 bytes in UTF-8, which is where the "9 B" check below comes from.
        val doc = File.createTempFile("notes", ".txt").apply { writeText("file body") }
        runBlocking {
            Chats.sendMedia(chatId, Uri.fromFile(pic))
            Chats.sendFile(chatId, Uri.fromFile(doc), "notes.txt", "txt")
        }
        rule.setContent { QuickChatTheme { SharedMediaScreen(chatId) {} } }
        // Waits until the empty-state text is gone, meaning the uploads have loaded.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(s.noSharedMedia).fetchSemanticsNodes().isEmpty() }
        // The scrollable list in the media tab must hold exactly one child, the image. The text
        // file belongs only to the files tab.
        rule.onNode(hasScrollToIndexAction()).onChildren().assertCountEquals(1)

        rule.onNodeWithText(s.tabFiles).performClick()
        rule.onNodeWithText("notes.txt").assertExists()                   // the name it was sent with
        rule.onNodeWithText("9 B").assertExists()
        other.close()
    }
}
