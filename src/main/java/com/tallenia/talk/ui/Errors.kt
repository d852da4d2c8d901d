package com.tallenia.talk.ui

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.InvalidEmailException
import com.tallenia.talk.data.InvalidUsernameException
import com.tallenia.talk.data.ServerException
import com.tallenia.talk.data.UsernameTakenException

import java.io.IOException

/**
 * Turns an exception into a user-facing, localised sentence. `null`
 * means "stay quiet" — it's a user cancellation, not a failure.
 */
@JvmName("friendlyErrorOf") fun Throwable.friendlyError(): String? = friendlyError(this)

fun friendlyError(e: Throwable): String? {
    // Read once, so every branch uses the same language.
    val s = I18n.current
    // The first matching branch wins, so specific types sit above the broader IOException and the
    // catch-all. An unmatched wrapper is unwrapped through its causes, so a cancellation wrapped
    // inside another exception still yields null. Only when no cause remains is the generic text
    // returned.
    return when (e) {
        // They dismissed the sign-in sheet — not an error.
        is GetCredentialCancellationException -> null
        // No Google account available for sign-in.
        is NoCredentialException -> s.errNoGoogleAccount
        // Reset-password requested with no email known.
        is Auth.NoEmailForResetException -> s.errNoEmailForReset
        // Wrong current password on the change-password sheet.
        is Auth.WrongPasswordException -> s.getErrWrongOldPassword()
        // The account was created with Google: no password to change
        // here.
        is Auth.GoogleAccountException -> s.getPasswordGoogleAccount()
        is UsernameTakenException -> s.errUsernameTaken
        is InvalidUsernameException -> s.errInvalidUsername
        is InvalidEmailException -> s.errInvalidEmail
        is FirebaseAuthWeakPasswordException -> s.errWeakPassword
        is FirebaseAuthUserCollisionException -> s.errEmailInUse
        // Both cases get the same wording.
        is FirebaseAuthInvalidUserException,
        is FirebaseAuthInvalidCredentialsException -> s.errWrongCredentials
        is FirebaseAuthRecentLoginRequiredException -> s.errReloginNeeded
        is FirebaseNetworkException -> s.errNoInternet
        // Any remaining IOException is a transport problem.
        is IOException -> s.errCantReachServer
        // Branch on the server's error code; anything unrecognised is
        // a generic server problem.
        is ServerException -> when (e.code) {
            "unauthenticated" -> s.errUnauthenticated
            "no_profile" -> s.errNoProfile
            "too_large" -> s.errTooLarge
            "not_found" -> s.errChatNotFound
            "bad_type" -> s.errBadType
            else -> s.errServer
        }
        else -> e.cause?.let { friendlyError(it) } ?: s.errGeneric
    }
}
