package com.tallenia.talk.data

import android.app.Activity
import android.util.Patterns
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.tallenia.talk.R
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object Auth {
    // домен синтетических email, под которыми в Firebase живут входы по username
    private const val USERNAME_DOMAIN = "accounts.messenger.example"
    /**
     * 3 to 20 characters, using only lowercase letters, digits, "_" and ".". It is applied after
     * normalization.
     */
    private val usernameRegex = Regex("^[a-z0-9_.]{3,20}$")

    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    val uid: String? get() = auth.currentUser?.uid

    val googleName: String? get() = auth.currentUser?.displayName

    fun uidFlow(): Flow<String?> = callbackFlow {
        // Emits the current uid on every auth change, or null when signed out. The listener is
        // removed when the collector stops.
        val listener = FirebaseAuth.AuthStateListener { fa -> trySend(fa.currentUser?.uid) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    fun normalizeUsername(u: String): String =
        u.trim().removePrefix("@").lowercase()

    fun isValidUsername(u: String): Boolean = usernameRegex.matches(normalizeUsername(u))

    fun isValidEmail(e: String): Boolean =
        Patterns.EMAIL_ADDRESS.matcher(e.trim()).matches()

    suspend fun signInWithGoogle(activity: Activity) {
        val webClientId = activity.getString(R.string.default_web_client_id)
        
        // Показываем кнопку / список аккаунтов Google
        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        
        val credentialManager = CredentialManager.create(activity)
        val result = credentialManager.getCredential(activity, request)
        
        val credential = result.credential
        // Only a Google ID token credential is accepted. Anything else aborts sign-in.
        if (credential is androidx.credentials.CustomCredential && 
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            // Only the ID token is passed, and the access token is null.
            val firebaseCredential = GoogleAuthProvider.getCredential(googleIdTokenCredential.idToken, null)
            auth.signInWithCredential(firebaseCredential).await()
        } else {
            throw IllegalStateException("Unexpected credential type")
        }
    }

    // @username либо email — как угодно: без "@" в логине считаем, что это username,
    // достраиваем синтетический email
    suspend fun signIn(login: String, password: String) {
        val trimmed = login.trim().removePrefix("@")
        val email = if (trimmed.contains("@")) trimmed else "${normalizeUsername(trimmed)}@$USERNAME_DOMAIN"
        auth.signInWithEmailAndPassword(email, password).await()
    }

    // username уникален и будущий login, password уходит в Firebase Auth
    suspend fun register(name: String, username: String, email: String, password: String) {
        val u = normalizeUsername(username)
        if (!isValidUsername(u)) throw InvalidUsernameException()
        val e = email.trim()
        // An empty email is allowed and selects the synthetic login address.
        if (e.isNotEmpty() && !isValidEmail(e)) throw InvalidEmailException()

        // без email — синтетический ящик под доменом; настоящий email идёт
        // в Firebase как логин, чтобы сработали сброс пароля и подтверждение
        val loginEmail = if (e.isEmpty()) "$u@$USERNAME_DOMAIN" else e
        try {
            auth.createUserWithEmailAndPassword(loginEmail, password).await()
        } catch (ex: FirebaseAuthUserCollisionException) {
            // A collision on the synthetic address can only mean the username is already in use. A
            // collision on a real email is rethrown unchanged.
            if (e.isEmpty()) throw UsernameTakenException() else throw ex
        }

        // письмо улетает сразу при регистрации; ошибка отправки регистрацию не прерывает
        if (e.isNotEmpty()) runCatching { auth.currentUser?.sendEmailVerification()?.await() }

        try {
            createProfile(name, u)
        } catch (err: Exception) {
            // без серверного профиля аккаунт в Firebase бесполезен, email снова свободен;
            // если стереть не выйдет — не страшно
            runCatching { auth.currentUser?.delete()?.await() }
            Server.disconnect()   // the socket was authenticated as the deleted user
            throw err
        }
    }

    // первый вход через Google — серверного профиля ещё нет, login ещё не выбран
    suspend fun hasProfile(): Boolean {
        if (uid == null) return false
        // Any result other than a JSONObject counts as no profile.
        return Server.call("me") is JSONObject
    }

    @Throws(InvalidUsernameException::class, ServerException::class, UsernameTakenException::class)
    suspend fun createProfile(name: String, username: String) {
        if (uid == null) throw IllegalStateException("Not signed in")
        if (!isValidUsername(username)) throw InvalidUsernameException()
        try {
            // photoUrl текущего пользователя Firebase, если он есть
            val photoUrl = auth.currentUser?.photoUrl?.toString()
            Server.call("createProfile", "name" to name.trim(), "username" to normalizeUsername(username), "photoUrl" to photoUrl)
        } catch (e: ServerException) {
            // Server error codes are mapped to the same exceptions that register reports. Unknown
            // codes pass through.
            when (e.code) {
                "username_taken" -> throw UsernameTakenException()
                "invalid_username" -> throw InvalidUsernameException()
                else -> throw e
            }
        }
    }

    class WrongPasswordException : Exception("wrong current password")
    class GoogleAccountException : Exception("google account has no password")
    class NoEmailForResetException : Exception("no email for reset")

    // настоящий email пользователя; синтетический адрес входа по username не отдаём
    val currentEmail: String?
        get() = auth.currentUser?.email?.takeUnless { it.endsWith("@$USERNAME_DOMAIN") }

    /**
     * Google-only accounts have no "password" provider.
     */
    fun isPasswordAccount(): Boolean =
        auth.currentUser?.providerData?.any { it.providerId == "password" } == true

    @Throws(GoogleAccountException::class, WrongPasswordException::class, ServerException::class)
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val user = auth.currentUser ?: throw ServerException("unauthenticated")
        if (!isPasswordAccount()) throw GoogleAccountException()
        val email = user.email ?: throw ServerException("unauthenticated")
        try {
            // Firebase requires a recent sign-in before a password or email change. Invalid
            // credentials here mean the old password was wrong.
            user.reauthenticate(EmailAuthProvider.getCredential(email, oldPassword)).await()
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            throw WrongPasswordException()
        }
        user.updatePassword(newPassword).await()
    }

    // новый адрес не становится логином сразу: письмо уходит по нему, firebase
    // применит email только после перехода по ссылке
    @Throws(
        GoogleAccountException::class,
        WrongPasswordException::class,
        InvalidEmailException::class,
        ServerException::class
    )
    suspend fun changeEmail(password: String, newEmail: String) {
        val user = auth.currentUser ?: throw ServerException("unauthenticated")
        if (!isPasswordAccount()) throw GoogleAccountException()
        val email = newEmail.trim()
        if (!isValidEmail(email)) throw InvalidEmailException()
        val current = user.email ?: throw ServerException("unauthenticated")
        try {
            user.reauthenticate(EmailAuthProvider.getCredential(current, password)).await()
        } catch (e: FirebaseAuthInvalidCredentialsException) {
            throw WrongPasswordException()
        }
        // The address changes only after the link sent to the new email is followed, so the
        // current login keeps working until then.
        user.verifyBeforeUpdateEmail(email).await()
    }

    // сброс возможен только по реальному email; username и синтетический
    // ящик входа по username отклоняем
    @Throws(NoEmailForResetException::class)
    suspend fun sendPasswordReset(login: String) {
        val trimmed = login.trim().removePrefix("@")
        // Plain usernames and the synthetic domain are rejected because no real mailbox exists for
        // them.
        if (!trimmed.contains("@") || trimmed.endsWith("@$USERNAME_DOMAIN"))
            throw NoEmailForResetException()
        auth.sendPasswordResetEmail(trimmed).await()
    }

    // регистрируем FCM-токен на сервере, чтобы слать пуши этому устройству.
    // Без входа функция ничего не делает
    suspend fun registerPushToken() {
        if (uid == null) return
        val token = FirebaseMessaging.getInstance().token.await()
        Server.call("addPushToken", "token" to token)
    }

    // Сначала дерегистрируем push-токен на сервере (пока ещё есть auth, чтобы это
    // сделать), потом выходим.
    suspend fun signOut() {
        // The push token is removed while the user is still signed in, because the server call
        // needs auth. Any failure there is swallowed so sign-out always proceeds.
        if (uid != null) {
            runCatching {
                val token = FirebaseMessaging.getInstance().token.await()
                Server.call("removePushToken", "token" to token)
            }
        }
        Server.disconnect()
        auth.signOut()
    }

    // сначала серверный аккаунт, затем пользователь Firebase
    suspend fun deleteAccount() {
        // The server account is deleted first. If that call throws, the Firebase user stays and
        // the user can retry.
        Server.call("deleteAccount")
        Server.disconnect()
        auth.currentUser?.delete()?.await()
    }
}
