/*
 * Drives the app's entry flow: LoginScreen shows a sign-in form or a sign-up form chosen by a tab
 * row, plus Google sign-in and a nearby-chat shortcut. Each action launches a coroutine from the
 * composition's scope, sets a shared busy flag, clears the previous messages, calls into Auth or
 * Server, and on success reports Auth.hasProfile() through onDone. Failures become on-screen text
 * through friendlyError, and busy disables the action buttons and shows a spinner until the call
 * ends. SetupScreen finishes the profile with a name and username through Auth.createProfile, and
 * LanguagePicker switches strings through I18n.set.
 */
package com.tallenia.talk.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Server
import kotlinx.coroutines.launch

/** Login and one-step sign-up with email or Google. */
@Composable
fun LoginScreen(onDone: (Boolean) -> Unit, onNearby: () -> Unit) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    // All labels, hints and error texts on this screen are read from t rather than written inline.
    val t = I18n.current
    val scope = rememberCoroutineScope()

    var isSignup by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    // password is the only field shared by both tabs, so text typed on one tab is still there
    // after switching; login belongs to sign-in only, and sName, sUser and sEmail to sign-up only.
    var password by remember { mutableStateOf("") }
    var sName by remember { mutableStateOf("") }
    var sUser by remember { mutableStateOf("") }
    var sEmail by remember { mutableStateOf("") }
    // busy goes true at the start of every launched action and back to false in its finally block,
    // so it is reset on success, on an exception and on an early return; all action buttons except
    // the nearby one check it, which stops a second request from starting while one is running.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // error and info are both cleared at the start of each action, and only the password-reset
    // path ever sets info.
    var info by remember { mutableStateOf<String?>(null) }
    // The screen always uses a light color scheme with LogoTeal as primary, whatever theme
    // surrounds it.
    MaterialTheme(colorScheme = lightColorScheme(primary = LogoTeal, onPrimary = Color.White, secondary = LogoTeal)) {
        // Window insets are applied before verticalScroll, so the scrollable area shrinks when the
        // keyboard opens and the lower fields can still be scrolled into view.
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
                .systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LanguagePicker()
            QuickChatLogo(96.dp)
            Spacer(Modifier.height(16.dp))
            Text(t.appName, color = LogoNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text(t.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))

            TabRow(selectedTabIndex = if (isSignup) 1 else 0) {
                // Switching tabs clears error but keeps info, so a reset-sent notice stays visible
                // on the sign-up tab.
                Tab(selected = !isSignup, onClick = { isSignup = false; error = null }) { Text(t.login) }
                Tab(selected = isSignup, onClick = { isSignup = true; error = null }) { Text(t.newAccount) }
            }
            Spacer(Modifier.height(16.dp))

            // Shared by email sign-in and Google sign-in: onDone runs only if block returns
            // without throwing, and it gets Auth.hasProfile() as read right after the block.
            // Sign-up and password reset launch their own coroutines because they map some
            // failures to specific messages.
            fun runAuth(block: suspend () -> Unit) {
                scope.launch {
                    busy = true; error = null; info = null
                    try { block(); onDone(Auth.hasProfile()) }
                    catch (e: Exception) { error = friendlyError(e) }
                    finally { busy = false }
                }
            }

            // The same modifier, text style and colors go to every text field on both tabs, so
            // they look identical.
            val fieldMod = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            val fieldText = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
            val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = MaterialTheme.colorScheme.onSurface, unfocusedTextColor = MaterialTheme.colorScheme.onSurface)
            if (!isSignup) {
                OutlinedTextField(login, { login = it }, modifier = fieldMod, textStyle = fieldText,
                    label = { Text(t.emailOrUsername) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = fieldColors)
                OutlinedTextField(password, { password = it }, modifier = fieldMod, textStyle = fieldText,
                    label = { Text(t.password) }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = fieldColors)
                Spacer(Modifier.height(12.dp))
                // Enabled only when both fields hold a non-blank value; the untrimmed values are
                // passed to Auth.signIn.
                Button(onClick = { runAuth { Auth.signIn(login, password) } },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy && login.isNotBlank() && password.isNotBlank()) { Text(t.login) }
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true; error = null; info = null
                            try {
                                val raw = login.trim().removePrefix("@")
                                if (!raw.contains("@")) { error = t.errNoEmailForReset }
                                else {
                                    // The result of resetCheck is matched as a plain string. Any
                                    // value other than the three listed, including unknown ones,
                                    // leads to sending the reset email and showing resetEmailSent.
                                    when (Server.resetCheck(raw)) {
                                        "not_found" -> error = t.errResetNotFound
                                        "no_email" -> error = t.errNoEmailForReset
                                        "google" -> error = t.errResetGoogle
                                        else -> { Auth.sendPasswordReset(raw); info = t.resetEmailSent }
                                    }
                                }
                            } catch (e: Exception) { error = friendlyError(e) }
                            finally { busy = false }
                        }
                    },
                    modifier = Modifier.align(Alignment.End),
                    enabled = !busy,
                ) { Text(t.forgotPassword) }
            } else {
                OutlinedTextField(sName, { sName = it }, modifier = fieldMod, textStyle = fieldText, label = { Text(t.yourName) }, singleLine = true, colors = fieldColors)
                OutlinedTextField(sUser, { sUser = it }, modifier = fieldMod, textStyle = fieldText,
                    label = { Text(t.usernameLatin) }, prefix = { Text("@") }, supportingText = { Text(t.usernameHint) }, singleLine = true, colors = fieldColors)
                OutlinedTextField(sEmail, { sEmail = it }, modifier = fieldMod, textStyle = fieldText,
                    label = { Text(t.emailRequired) }, supportingText = { Text(t.emailRequiredHint) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true, colors = fieldColors)
                OutlinedTextField(password, { password = it }, modifier = fieldMod, textStyle = fieldText,
                    label = { Text(t.passwordMin) }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true, colors = fieldColors)
                Spacer(Modifier.height(12.dp))
                // Sign-up runs its own coroutine instead of runAuth so it can validate the email
                // first and map the username_taken message. The button is enabled only with a
                // non-blank name and username, an email that is blank or valid, and a password of
                // at least 6 characters, spaces included; "abc12" keeps it disabled.
                Button(onClick = {
                    scope.launch {
                        busy = true; error = null; info = null
                        try {
                            val email = sEmail.trim()
                            // Email is optional: an empty trimmed email skips validation, and a
                            // non-empty invalid one stops here. return@launch still passes through
                            // finally, so busy is reset.
                            if (email.isNotEmpty() && !Auth.isValidEmail(email)) {
                                error = t.errInvalidEmail; return@launch
                            }
                            // The email is sent trimmed while name, username and password are sent
                            // as typed; the verification toast appears only when an email was
                            // given.
                            Auth.register(sName, sUser, email, password); if (email.isNotEmpty()) toast(context, t.verifyEmailSent)
                            onDone(Auth.hasProfile())
                        } catch (e: Exception) {
                            error = when {
                                // Only an exception whose message is exactly "username_taken" gets
                                // its own text; every other failure goes through friendlyError.
                                e.message == "username_taken" -> t.errUsernameTaken
                                else -> friendlyError(e)
                            }
                        } finally { busy = false }
                    }
                }, modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !busy && sName.isNotBlank() && sUser.isNotBlank()
                        && (sEmail.isBlank() || Auth.isValidEmail(sEmail)) && password.length >= 6) { Text(t.createAccount) }
            }

            // error and info appear under the active form, error in the theme's error color and
            // info in LogoTeal.
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Spacer(Modifier.height(8.dp)); Text(it, color = LogoTeal) }

            // --- OR + Google ---
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text("  ${t.orWord}  ", color = MaterialTheme.colorScheme.onSurfaceVariant)
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(20.dp))
            // Without a current Activity the click returns silently and shows no error; otherwise
            // Google sign-in runs through runAuth and ends at onDone like email sign-in.
            OutlinedButton(
                onClick = {
                    if (activity == null) return@OutlinedButton
                    runAuth { Auth.signInWithGoogle(activity) }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy,
            ) {
                // The Google mark is drawn as a colored text letter rather than an icon resource.
                Text("G", color = Color(0xFF4285F4), fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(t.signInGoogle)
            }
            Spacer(Modifier.height(8.dp))
            // The nearby entry calls onNearby directly and stays enabled while busy, unlike the
            // other buttons.
            TextButton(onClick = onNearby) {
                Icon(Icons.Default.Bluetooth, contentDescription = null)
                Spacer(Modifier.width(6.dp)); Text(t.nearbyPrompt)
            }

            // The spinner sits at the bottom of the scrolling column and appears only while busy
            // is true.
            if (busy) { Spacer(Modifier.height(16.dp)); CircularProgressIndicator() }
        }
    }
}

/** Switches the app language between Arabic and English. */
@Composable
fun LanguagePicker() {
    // The context is captured at composition and passed to I18n.set on each tap.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tick follows I18n.isRtl rather than the chosen code, so Arabic is marked
        // whenever the current language is right-to-left.
        TextButton(onClick = { I18n.set(context, "ar") }) { Text(if (I18n.isRtl) "العربية ✓" else "العربية") }
        Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { I18n.set(context, "en") }) { Text(if (!I18n.isRtl) "English ✓" else "English") }
    }
}

/** Last step after Google: real name + username. */
@Composable
fun SetupScreen(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val t = I18n.current
    // The name is prefilled once from Auth.googleName, or left empty if that is null; because it
    // is remembered, later changes to googleName do not replace what the user typed.
    var name by remember { mutableStateOf(Auth.googleName ?: "") }
    var username by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val fieldText = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
    val fieldColors = OutlinedTextFieldDefaults.colors(focusedTextColor = MaterialTheme.colorScheme.onSurface, unfocusedTextColor = MaterialTheme.colorScheme.onSurface)
    // Unlike LoginScreen, this column is centered vertically and does not scroll.
    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t.lastStep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(t.setupSubtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), textStyle = fieldText, label = { Text(t.yourName) }, singleLine = true, colors = fieldColors)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(username, { username = it }, modifier = Modifier.fillMaxWidth(), textStyle = fieldText,
            label = { Text(t.usernameLatin) }, prefix = { Text("@") }, singleLine = true, colors = fieldColors)
        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when both fields are non-blank, and their values are passed
        // to Auth.createProfile as typed, without trimming.
        Button(onClick = {
            scope.launch {
                busy = true; error = null
                try {
                    Auth.createProfile(name, username)
                    // Called only after createProfile returns without throwing. A failure keeps the
                    // user on this screen with the error shown.
                    onDone()
                } catch (e: Exception) {
                    // Unlike sign-up, no message is matched specially here; every failure goes
                    // through friendlyError.
                    error = friendlyError(e)
                } finally { busy = false }
            }
        }, modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy && name.isNotBlank() && username.isNotBlank()) { Text(t.letsStart) }
    }
}
