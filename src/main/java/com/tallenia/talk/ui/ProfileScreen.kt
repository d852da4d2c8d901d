/*
 * Renders the signed-in user's account screen, where they edit their display name, an "about" text
 * of up to 160 characters and their photo, copy or share their username, and open dialogs to
 * change password or email. The profile flow from Chats seeds local edit state. A `changed` check
 * against the stored profile gates the save button. Saving, password changes and email changes run
 * in coroutines that call helpers with the MutableState holders themselves rather than their
 * values, so those helpers can read the inputs and set busy and error flags. Password and email
 * dialogs show only an explanation for accounts that Auth reports as not password-based.
 */
package com.tallenia.talk.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import android.net.Uri
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onBack: () -> Unit) {
    // With no signed-in uid the composable returns before emitting anything, so the screen is
    // blank rather than showing an empty form.
    val uid = Auth.uid ?: return
    val s = I18n.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The flow is remembered without a key, so it is built once for this composition. Its initial
    // null keeps `changed` false and the save button disabled until the first profile arrives.
    val user by remember { Chats.profile(uid) }.collectAsState(initial = null)

    // Keyed on user?.uid, this state is recreated when the profile first loads, as the key goes
    // from null to the real uid. That seeds the field with the stored name. Later emissions with
    // the same uid leave the user's edits alone.
    val nameState = remember(user?.uid) { mutableStateOf(user?.name ?: "") }
    var name by nameState
    val aboutState = remember(user?.uid) { mutableStateOf(user?.about ?: "") }
    var about by aboutState
    // These photo flags are not keyed on the user, so a picked image or a pending removal survives
    // profile re-emissions until saved or changed.
    val pickedUriState = remember { mutableStateOf<Uri?>(null) }
    var pickedUri by pickedUriState
    val removePhotoState = remember { mutableStateOf(false) }
    var removePhoto by removePhotoState
    val busyState = remember { mutableStateOf(false) }
    // Read-only here: only the save helper, given busyState, can flip it.
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showEmailDialog by remember { mutableStateOf(false) }

    // A null uri means the picker was cancelled, so any earlier pick or removal choice stays as it
    // was. A real pick cancels a pending removal.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) { pickedUri = uri; removePhoto = false } }

    // Something differs from the stored profile
    val changed = user != null &&
        (name.trim() != user?.name ||
            about.trim() != (user?.about ?: "") ||
            pickedUri != null ||
            (removePhoto && user?.photoUrl != null))

    // The dialogs further down are emitted outside this GlassScreen, after the main layout.
    GlassScreen {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(s.myAccount) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { pad ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Photo precedence: a pending removal shows no photo, otherwise the picked image,
                // otherwise the stored URL. The initials name falls back to the stored name while
                // the field is blank.
                Avatar(
                    name = name.ifBlank { user?.name ?: "" },
                    size = 104.dp,
                    photoUrl = if (removePhoto) null else pickedUri?.toString() ?: user?.photoUrl,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // removePhoto is cleared before the picker opens, and the request limits
                    // choices to images only.
                    TextButton(onClick = {
                        removePhoto = false
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) {
                        Text(s.changePhoto)
                    }
                    // Offered only when there is something to remove, a picked or stored photo,
                    // and removal is not already pending. Choosing it also discards any picked
                    // image, so the avatar goes empty.
                    if (!removePhoto && (pickedUri != null || user?.photoUrl != null)) {
                        TextButton(onClick = { removePhoto = true; pickedUri = null }) {
                            Text(s.removePhoto, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                // The name has no length limit here; a blank name disables saving below.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(),
                    label = { Text(s.yourName) }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                // An edit that would push the text past 160 characters is dropped entirely rather
                // than truncated. For example, pasting 20 characters into 150 gives 170, so the
                // field keeps its 150.
                OutlinedTextField(
                    value = about,
                    onValueChange = { if (it.length <= 160) about = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(s.about) },
                    placeholder = { Text(s.aboutHint) },
                    maxLines = 3,
                    minLines = 2,
                )
                Spacer(Modifier.height(10.dp))
                // An empty string stands in until the profile loads or when it has no username, so
                // the label shows just "@". The share button below is hidden in that case.
                val username = user?.username ?: ""
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = glassColor(),
                ) {
                    Row(
                        Modifier.padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(s.usernameLabel,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium)
                            Text("@$username",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleLarge)
                        }
                        // The copied text includes the leading @, matching what is displayed.
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString("@$username"))
                            Toast.makeText(context, s.usernameCopied, Toast.LENGTH_SHORT).show()
                        }) { Icon(Icons.Filled.ContentCopy, s.copy) }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Enabled only when the profile has loaded, something differs after trimming, the
                // name is not blank and no save is running. For example, name " Ann " against
                // stored "Ann" trims equal, so that alone does not enable saving.
                Button(
                    onClick = {
                        scope.launch { error = null; saveProfile(busyState, nameState, pickedUriState, removePhotoState, aboutState, s, errorState) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = changed && name.isNotBlank() && !busy,
                ) {
                    // While busy the button shows a 20dp spinner in place of its label.
                    if (busy) CircularProgressIndicator(Modifier.height(20.dp)) else Text(s.save)
                }
                if (username.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            shareProfileLink(context, username, name)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(s.getShareProfile())
                    }
                }

                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    onClick = { showPasswordDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.Lock, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(s.changePassword)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { showEmailDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.Email, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(s.changeEmail)
                }
                // Any save error appears at the bottom of the form, after the account buttons.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The dialog flags only open dialogs; each dialog closes through onDismiss, so the success
    // callbacks here just show a toast.
    if (showPasswordDialog) {
        ChangePasswordDialog(
            onDismiss = { showPasswordDialog = false },
            onSaved = { Toast.makeText(context, s.passwordChanged, Toast.LENGTH_SHORT).show() },
        )
    }
    if (showEmailDialog) {
        ChangeEmailDialog(
            onDismiss = { showEmailDialog = false },
            onSent = { Toast.makeText(context, s.emailChangeSent, Toast.LENGTH_LONG).show() },
        )
    }
}

/**
 * Dialog for changing the account email. It requires the current password and a new address, and
 * delegates the change to submitEmailChange with the state holders and both callbacks. For
 * accounts that are not password-based it shows only an explanatory message with an OK button.
 */
@Composable
private fun ChangeEmailDialog(
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val s = I18n.current
    val scope = rememberCoroutineScope()
    // Checked once when the dialog first composes and remembered, so the branch below does not
    // flip while the dialog is open.
    val isPasswordAccount = remember { Auth.isPasswordAccount() }
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val newEmailState = remember { mutableStateOf("") }
    var newEmail by newEmailState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The remembered states above are still created on this path. The early return happens after
    // emitting the informational dialog, whose OK and outside taps both dismiss.
    if (!isPasswordAccount) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(s.ok) } },
            title = { Text(s.changeEmail) },
            text = { Text(s.getEmailGoogleAccount()) },
        )
        return
    }

    // Outside taps and Cancel are ignored while a request is running. Send needs a non-empty
    // password, an address accepted by Auth.isValidEmail, and no request in flight.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(s.changeEmail) },
        text = {
            Column {
                // Read on each recomposition; the "current email" line is left out when Auth has
                // none.
                val current = Auth.currentEmail
                if (current != null) {
                    Text("${s.currentEmailLabel} $current",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                // The current password is masked and is sent together with the new address to
                // submitEmailChange.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(s.getCurrentPassword()) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newEmail,
                    onValueChange = { newEmail = it },
                    label = { Text(s.newEmail) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Spacer(Modifier.height(6.dp))
                Text(s.emailChangeHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                // Errors set by submitEmailChange through errorState appear inside the dialog, so
                // the user can correct input without reopening it.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { error = null; submitEmailChange(busyState, passwordState, newEmailState, onSent, onDismiss, errorState) } },
                enabled = password.isNotEmpty() && Auth.isValidEmail(newEmail) && !busy,
            ) { Text(s.send) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(s.cancel) }
        },
    )
}

/**
 * Dialog for changing the account password. It collects the current password and a new one and
 * hands both to submitPasswordChange along with onSaved and onDismiss. Non-password accounts get
 * an explanatory message instead.
 */
@Composable
private fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val s = I18n.current
    val scope = rememberCoroutineScope()
    // Remembered once per dialog opening, like the email dialog, so the branch choice stays fixed
    // while it is shown.
    val isPasswordAccount = remember { Auth.isPasswordAccount() }
    val currentPasswordState = remember { mutableStateOf("") }
    var currentPassword by currentPasswordState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // The early return comes after the informational dialog is emitted; nothing else renders for
    // such accounts.
    if (!isPasswordAccount) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text(s.ok) } },
            title = { Text(s.changePassword) },
            text = { Text(s.getPasswordGoogleAccount()) },
        )
        return
    }

    // Save requires a non-empty current password, a new password of at least 6 characters and no
    // request in flight. For example, "abc12" has 5 characters and keeps Save disabled. Dismissal
    // is blocked while busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(s.changePassword) },
        text = {
            Column {
                // Both password fields are masked single-line inputs; only the helper, given the
                // state holders, sees their values when the request runs.
                OutlinedTextField(
                    value = currentPassword,
                    onValueChange = { currentPassword = it },
                    label = { Text(s.getCurrentPassword()) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text(s.newPassword) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Errors from submitPasswordChange show here, under the inputs, until the next
                // attempt clears them.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { error = null; submitPasswordChange(busyState, currentPasswordState, newPasswordState, onSaved, onDismiss, errorState) } },
                enabled = currentPassword.isNotEmpty() && newPassword.length >= 6 && !busy,
            ) { Text(s.save) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(s.cancel) }
        },
    )
}
