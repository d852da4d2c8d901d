/*
 * Tests sign-in and sign-up through Auth against FirebaseAuth under Robolectric. Sign-in must work
 * by username or by email, whatever the case and surrounding spaces, and a wrong password must
 * give the localized wrong-credentials text. Registration must succeed when retried after a taken
 * username, and Google sign-in must end in a Google account. Accounts are created directly in
 * FirebaseAuth and then signed out, so only Auth's own lookup can sign them back in.
 */
package com.tallenia.talk.data

import android.app.Activity
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.tallenia.talk.TestServer
import com.tallenia.talk.WsClient
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.friendlyError
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Test
    fun signInByUsernameOrEmailAndWrongPasswordText() = runBlocking {
        val fa = FirebaseAuth.getInstance()
        // The next sign-in shows that this account's email is the one Auth reaches from the
        // username.
        fa.createUserWithEmailAndPassword("sam_1@accounts.messenger.example", "secret1").await()
        val byName = fa.currentUser!!.uid
        fa.createUserWithEmailAndPassword("Rana@Mail.example", "secret2").await()
        val byMail = fa.currentUser!!.uid
        fa.signOut()

        // The spaces, the @ and the upper case are all tolerated, and the input resolves to the
        // account created first.
        Auth.signIn(" @Sam_1 ", "secret1")
        assertEquals(byName, Auth.uid)
        fa.signOut()
        // An email in lower case still reaches the account created with mixed case.
        Auth.signIn("rana@mail.example", "secret2")
        assertEquals(byMail, Auth.uid)
        fa.signOut()

        try {
            Auth.signIn("sam_1", "wrong-one")
            fail("signed in with a wrong password")
        } catch (e: Exception) {
            // friendlyError turns the failed sign-in into the localized wrong-credentials text,
            // and no user stays signed in.
            assertEquals(I18n.current.errWrongCredentials, friendlyError(e))
        }
        assertNull(Auth.uid)
    }

    @Test
    fun signUpAfterATakenUsernamePutsTheProfileOnTheNewAccount() = runBlocking {
        TestServer.start()
        val taken = (WsClient.withProfile("taken").call("me") as org.json.JSONObject).getString("username")
        FirebaseAuth.getInstance().signOut()
        Server.disconnect()
        try {
            // register must reject the taken name with UsernameTakenException before the retry
            // with a fresh name.
            Auth.register("Dana", taken, "", "secret1")
            fail("signed up with a taken username")
        } catch (_: UsernameTakenException) {}
        Auth.register("Dana", TestServer.unique("dana"), "", "secret1")
        Server.disconnect()                                      // asks again on a socket of the new account
        // The profile must belong to the account created by the second register.
        assertTrue(Auth.hasProfile())
    }

    @Test
    fun googleSignInEndsInAGoogleAccount() = runBlocking {
        // The credentials library reaches the provider named in the manifest only without a platform credential service.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        FirebaseAuth.getInstance().signOut()
        // The credential flow needs a set-up activity to run from; the returned name and the
        // google.com provider entry prove the Google path was taken.
        Auth.signInWithGoogle(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals("Someone Example", Auth.googleName)
        assertTrue(FirebaseAuth.getInstance().currentUser!!.providerData.any { it.providerId == "google.com" })
        FirebaseAuth.getInstance().signOut()
    }
}
