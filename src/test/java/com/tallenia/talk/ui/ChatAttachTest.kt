/*
 * Exercises the chat screen's attachments and message actions against the test server, while a
 * second account on a WsClient watches what the app sends. open() signs the app in, opens a direct
 * chat with Rob and shows ChatScreen under a result registry that answers every launch at once
 * with picked. A test therefore sets picked before tapping a menu row. The compose rule runs on a
 * StandardTestDispatcher, so waits go through rule.waitUntil, which lets the screen's coroutines
 * advance instead of blocking the test thread. Some tests skip the UI and call Uploads,
 * StickerSender or VoiceSender directly.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package com.tallenia.talk.ui

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Uploads
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatAttachTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { TestServer.start() }
    }

    /**
     * StandardTestDispatcher queues the screen's coroutines until the rule advances them, which is
     * why the helpers wait through rule.waitUntil.
     */
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    private val t get() = I18n.current
    /** Every picker the screen launches answers at once with [picked]; a camera first fills the app's uri it is given. */
    private var picked: Any? = null
    /**
     * Provided to the screen through LocalActivityResultRegistryOwner, so every launcher the
     * screen registers ends up in this onLaunch.
     */
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // A Uri input is treated as a capture target: 4096 bytes with values i.toByte(),
                // wrapping past 127 (i = 200 gives -56), are written into it before the result, so
                // the upload has content to read.
                if (input is Uri) ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
                    .openOutputStream(input)!!.use { it.write(ByteArray(4096) { i -> i.toByte() }) }
                // Delivers picked to the callback registered under requestCode before launch
                // returns.
                dispatchResult(requestCode, picked)
            }
        }
    }

    /**
     * Writes 2048 bytes into the cache dir under the given name and returns a file Uri, so the
     * name and its extension travel with the upload.
     */
    private fun file(name: String) = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
        .apply { writeBytes(ByteArray(2048) { it.toByte() }) }.let(Uri::fromFile)
    /**
     * Waits until exactly n nodes carry the text; n = 0 waits for it to disappear.
     */
    private fun shown(s: String, n: Int = 1) = rule.waitUntil(10_000) { rule.onAllNodesWithText(s).fetchSemanticsNodes().size == n }
    /** Waits, running the screen's effects, for the frame of [w] that passes [test]. */
    private fun heard(w: WsClient, test: (JSONObject) -> Boolean): JSONObject {
        var f: JSONObject? = null
        // Calls await with 0 on each poll and treats any exception as "not yet", so the rule
        // advances the screen between tries instead of the test blocking inside await.
        rule.waitUntil(10_000) { f = runCatching { w.await(0, test) }.getOrNull(); f != null }
        return f!!
    }
    /**
     * Matches only frames that carry an add object, and returns that object itself.
     */
    private fun added(w: WsClient, test: (JSONObject) -> Boolean) = heard(w) { f -> f.optJSONObject("add")?.let(test) == true }.getJSONObject("add")

    /** Signs the app in, opens a direct chat with a second account (subscribed to its messages) and shows it. */
    private fun open(): Pair<WsClient, String> {
        runBlocking { TestServer.signUp("me") }
        val w = WsClient.withProfile("Rob")
        val id = runBlocking { Chats.openDirectWith(w.uid) }
        w.sub("messages:$id")
        // The registry owner sits above the theme so every launcher inside ChatScreen uses it.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { QuickChatTheme { ChatScreen(id, {}, {}, {}) } } }
        shown("Rob")
        return w to id
    }
    private fun attach(row: String, result: Any) {
        // Must be set before the tap, because the registry answers from inside launch.
        picked = result
        rule.onNodeWithContentDescription(t.attach).performClick()
        rule.onNodeWithText(row).performClick()
    }
    private fun longPress(s: String) { shown(s); rule.onNodeWithText(s).performTouchInput { longClick() } }

    @Test
    fun pickedFileArrivesWithItsNameAndExtensionAndPickedImageArrives() {
        val (w, _) = open()
        // The file picker answers with a list of Uris.
        attach(t.attachFile, listOf(file("report.pdf")))
        val f = added(w) { it.has("fileName") }
        assertEquals("report.pdf", f.getString("fileName"))
        // A file also goes up under imageUrl and keeps its extension.
        assertTrue(f.getString("imageUrl"), f.getString("imageUrl").endsWith(".pdf"))
        attach(t.attachPhoto, listOf(file("pic.png")))
        // The photo is told apart from the earlier file by having no fileName.
        assertTrue(Chats.isImage(added(w) { !it.has("fileName") && it.has("imageUrl") }.getString("imageUrl")))
    }

    @Test
    fun cameraPhotoTakenIntoTheAppsFileProviderUriArrives() {
        val (w, _) = open()
        picked = true                                              // CAMERA granted, then the picture taken
        rule.onNodeWithContentDescription(t.attach).performClick()
        rule.onAllNodesWithText(t.camera)[0].performClick()
        // The captured picture must arrive as a .jpg.
        assertTrue(added(w) { it.has("imageUrl") }.getString("imageUrl").endsWith(".jpg"))
    }

    @Test
    fun editAndDeleteForEveryoneReachTheOtherAccount() {
        val (w, _) = open()
        rule.onNode(hasSetTextAction()).performTextInput("first")
        rule.onNodeWithContentDescription(t.send).performClick()
        // Keeps the server's message id so the later remove frame can be matched to this message.
        val mid = added(w) { it.optString("text") == "first" }.getString("id")
        longPress("first")
        rule.onNodeWithText(t.edit).performClick()
        shown("first", 3)                                          // the message, the edit bar and the input
        // The field is cleared first so the new text replaces the old one instead of being
        // appended to it.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("second")
        rule.onNodeWithContentDescription(t.send).performClick()
        // An edit reaches the other account as an update frame, not as add.
        heard(w) { it.optJSONObject("update")?.optString("text") == "second" }
        longPress("second")
        rule.onNodeWithText(t.deleteForEveryone).performClick()
        shown(t.deleteForEveryoneQ)
        // The second tap on the same label confirms in the dialog that the first tap opened.
        rule.onNodeWithText(t.deleteForEveryone).performClick()
        heard(w) { it.has("remove") && it.toString().contains(mid) }
        // The message must be gone from the screen too, not only on the server.
        shown("second", 0)
    }

    @Test
    fun forwardedMessageReachesTheOtherChat() {
        val (w, id) = open()
        // A second direct chat with Fwd, so Fwd appears as a forward target.
        val w2 = WsClient.withProfile("Fwd")
        val id2 = runBlocking { Chats.openDirectWith(w2.uid) }
        w2.sub("messages:$id2")
        rule.onNode(hasSetTextAction()).performTextInput("pass it on")
        rule.onNodeWithContentDescription(t.send).performClick()
        added(w) { it.optString("text") == "pass it on" }
        longPress("pass it on")
        rule.onNodeWithText(t.forward).performClick()
        shown("Fwd")
        rule.onNodeWithText("Fwd").performClick()
        // After Fwd is picked, the same label is tapped again to confirm the forward.
        rule.onNodeWithText(t.forward).performClick()
        added(w2) { it.optString("text") == "pass it on" }
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == t.forwarded }
        // An album goes on with its pictures.
        w.call("send", "chatId" to id, "album" to JSONArray(listOf("/files/a.jpg", "/files/b.jpg")))
        // Waits on the message flow until an album is present, then takes that message from the
        // list.
        val album = runBlocking { Chats.messages(id).first { l -> l.any { it.isAlbum } } }.first { it.isAlbum }
        runBlocking { Chats.forwardMessage(id2, album) }
        // The forwarded copy must keep both pictures.
        added(w2) { it.optJSONArray("album")?.length() == 2 }
    }

    @Test
    fun aNewUploadForTheChatReplacesTheRunningOneWhichStaysCancellable() {
        // The three deferreds show when each job starts and ends; awaitCancellation returns only
        // by being cancelled, so each finally block runs only on cancellation.
        val oldRunning = CompletableDeferred<Unit>(); val oldGone = CompletableDeferred<Unit>(); val newGone = CompletableDeferred<Unit>()
        Uploads.start("chat-u") { oldRunning.complete(Unit); try { awaitCancellation() } finally { oldGone.complete(Unit) } }
        runBlocking { oldRunning.await() }
        // Starting again under the same key must cancel the first job, and its finally block then
        // completes oldGone.
        Uploads.start("chat-u") { try { awaitCancellation() } finally { newGone.complete(Unit) } }
        // The half-second pause gives the replacement job time to end if it wrongly did, before
        // isActive is checked.
        runBlocking { oldGone.await(); delay(500) }
        assertTrue(Uploads.isActive("chat-u"))
        // Cancelling by key must reach the replacement job, checked within five seconds.
        Uploads.cancel("chat-u")
        runBlocking { withTimeout(5_000) { newGone.await() } }
    }

    @Test
    fun stickerFromTheBundledCatalogArrives() {
        val (w, id) = open()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The catalog is read through the context and must list its ids in this fixed order.
        assertEquals(listOf("heart", "leaf", "sun"), StickerCatalog.all(ctx).map { it.id })   // the animated one first
        runBlocking { StickerSender(id, "heart", ctx).send() }
        added(w) { it.optString("sticker") == "heart" }
    }

    @Test
    fun voiceNoteSentByVoiceSenderArrives() {
        val (w, id) = open()
        // Sent straight through VoiceSender with a file Uri, with no recording involved; it must
        // arrive under imageUrl with the .m4a extension.
        runBlocking { VoiceSender(id, file("note.m4a"), false).send() }
        assertTrue(added(w) { it.has("imageUrl") }.getString("imageUrl").endsWith(".m4a"))
    }
}
