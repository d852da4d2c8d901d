/*
 * Drives the offline nearby chat screen against a second Nearby Connections client in the same
 * process, which plays the other phone. In the first test that client advertises as Bob and
 * accepts any request. The screen finds Bob and connects, a message goes each way, and taking the
 * screen out of composition must disconnect. In the second test the client discovers Ann and
 * requests a connection, and the screen must show the code built from the authentication digits
 * that client received. Callbacks wait on the main looper, so the waits call idle() to run them.
 */
package com.tallenia.talk.nearby

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.QuickChatTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so the strings follow whatever language I18n holds while a test runs.
     */
    private val t get() = I18n.current

    // The stand-in medium posts its callbacks to the paused main looper.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Passes as soon as any node shows the text and fails after ten seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Grants the Bluetooth, nearby Wi-Fi and location permissions up front, so the screen's
     * permission checks pass.
     */
    private fun app() = RuntimeEnvironment.getApplication().also {
        shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @Test
    fun findConnectChatBothWaysAndLeavingDisconnects() {
        val app = app()
        // The other phone: advertises as Bob, accepts every request, records what it gets.
        val bob = Nearby.getConnectionsClient(app)
        val got = mutableListOf<String>()
        var appId: String? = null
        var disconnected = false
        val payloads = object : PayloadCallback() {
            // Drops the first byte of each payload before decoding, which matches the leading 0
            // byte Bob puts on his own send below.
            override fun onPayloadReceived(id: String, payload: Payload) { got += String(payload.asBytes()!!.drop(1).toByteArray()) }
            override fun onPayloadTransferUpdate(id: String, update: PayloadTransferUpdate) {}
        }
        bob.startAdvertising("Bob", "com.tallenia.talk.nearby", object : ConnectionLifecycleCallback() {
            // Keeps the app's endpoint id so Bob can send back later, and accepts the request at
            // once.
            override fun onConnectionInitiated(id: String, info: ConnectionInfo) { appId = id; bob.acceptConnection(id, payloads) }
            override fun onConnectionResult(id: String, result: ConnectionResolution) {}
            override fun onDisconnected(id: String) { disconnected = true }
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())

        // Compose state, so setting it to false later takes NearbyScreen out of composition.
        var shown by mutableStateOf(true)
        rule.setContent { QuickChatTheme { if (shown) NearbyScreen {} } }
        rule.onNodeWithText(t.offlineYourName).performTextInput("Ann")
        // Flips the screen's only toggleable node after the name is typed; that name is what the
        // other phone sees, as the second test's match on "Ann" relies on.
        rule.onNode(isToggleable()).performClick()
        waitFor("Bob")
        rule.onNodeWithText(t.connect).performClick()
        // Once both sides accept, the chat with Bob opens by itself.
        waitFor(t.typeMessage)
        rule.onNodeWithText(t.typeMessage).performTextInput("hello bob")
        rule.onNodeWithContentDescription(t.send).performClick()
        // idle() runs the queued callbacks on each poll; without it Bob's payload callback would
        // not run and got would stay empty.
        rule.waitUntil(10_000) { idle(); got == listOf("hello bob") }
        waitFor("hello bob")

        // Replies to the id captured in onConnectionInitiated, framed with the same leading 0 byte
        // that the receiving side strips.
        bob.sendPayload(appId!!, Payload.fromBytes(byteArrayOf(0) + "hi ann".toByteArray()))
        waitFor("hi ann")

        shown = false
        // Removing the screen must end the connection, which Bob sees through onDisconnected.
        rule.waitUntil(10_000) { idle(); disconnected }
    }

    @Test
    fun anIncomingRequestShowsTheCodeBothPhonesAreGiven() {
        // The other phone only discovers, and asks Ann to connect.
        val bob = Nearby.getConnectionsClient(app())
        var digits: String? = null
        val lifecycle = object : ConnectionLifecycleCallback() {
            // Records the digits Bob is given; the screen must show the same code.
            override fun onConnectionInitiated(id: String, info: ConnectionInfo) { digits = info.authenticationDigits }
            override fun onConnectionResult(id: String, result: ConnectionResolution) {}
            override fun onDisconnected(id: String) {}
        }
        bob.startDiscovery("com.tallenia.talk.nearby", object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
                // Requests a connection only to the endpoint named Ann, the name typed into the
                // screen.
                if (info.endpointName == "Ann") bob.requestConnection("Bob", id, lifecycle)
            }
            override fun onEndpointLost(id: String) {}
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())

        rule.setContent { QuickChatTheme { NearbyScreen {} } }
        rule.onNodeWithText(t.offlineYourName).performTextInput("Ann")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(10_000) { idle(); digits != null }
        // The expected text comes from the same I18n function, so the check holds in any language.
        waitFor(t.confirmCode("Bob", digits!!))
        // Both sides are stopped explicitly, because the screen stays composed in this test.
        NearbyChat.stop()
        bob.stopAllEndpoints()
    }
}
