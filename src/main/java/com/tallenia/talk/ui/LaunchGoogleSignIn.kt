/*
 * Starts Google sign-in through Auth using the given Activity.
 */
package com.tallenia.talk.ui

import android.app.Activity

import com.tallenia.talk.data.Auth

private suspend fun launchGoogleSignIn(activity: Activity) { Auth.signInWithGoogle(activity) }
