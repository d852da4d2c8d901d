/*
 * Builds the settings screen as a LazyColumn of glass panels. The wallpaper picker, contact dialog
 * and delete-account dialog are drawn after the screen and opened by boolean flags. Work that can
 * fail runs in the screen's coroutine scope, and helpers such as uploadHomeWallpaper,
 * openSupportChat and deleteAccount receive the shared error state that the list shows at its top.
 * Blocked users come from a Flow in Chats, and their display names are fetched once per uid and
 * cached in a state map. WallpaperPicker is also offered to other screens, with an optional clear
 * action.
 */
package com.tallenia.talk.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.tallenia.talk.data.Chats

import kotlinx.coroutines.launch

/** Settings: appearance, home background, blocked users, contact, invite, update, sign out and account deletion. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onSignOut: () -> Unit, onOpenChat: (String) -> Unit) {
    val t = I18n.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Passed on as the state object, not its value, so helpers can write a message that the list's
    // first item then shows.
    val error = remember { mutableStateOf<String?>(null) }
    // Written by checkForUpdate; while it is true, the version line reads as downloading.
    val updating = remember { mutableStateOf(false) }
    // True only around the checkForUpdate call, so the version line reads as checking meanwhile.
    var busy by remember { mutableStateOf(false) }
    var confirmDeleteAccount by remember { mutableStateOf(false) }
    var showBlocked by remember { mutableStateOf(false) }
    var showWallpaperPicker by remember { mutableStateOf(false) }
    var showContactUs by remember { mutableStateOf(false) }
    // The flow is remembered once for the screen and starts from an empty set until Chats emits.
    val blocked by remember { Chats.blocked() }.collectAsState(initial = emptySet())
    // Maps uid to display name and is kept across changes of the blocked set.
    val names = remember { mutableStateMapOf<String, String>() }
    // Re-runs whenever the blocked set changes and fetches only uids not yet cached. A failed
    // lookup is skipped, so that uid stays unnamed until the set changes again.
    LaunchedEffect(blocked) {
        for (uid in blocked) if (uid !in names) runCatching { Chats.userProfile(uid) }.getOrNull()?.let { names[uid] = it.name }
    }
    // The photo picker returns null when the user backs out, and then nothing is uploaded.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { uploadHomeWallpaper(uri, context, error) }
    }
    // Chooses which accent of each theme the swatches show, so they match the light or dark look
    // in use.
    val dark = appIsDark()

    GlassScreen {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(t.settings) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t.back) } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                )
            },
        ) { pad ->
            val list = blocked.toList()
            LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // While an error is set, it is the list's first item.
                error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
                item {
                    SettingsGroup(t.appearance) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // One swatch per theme id. The ringed one is the id AppTheme holds
                            // now, and a tap passes the chosen id to AppTheme.setId with the
                            // context.
                            AppThemeId.entries.forEach { id ->
                                Swatch(SolidColor(if (dark) id.accentDark else id.accentLight), AppTheme.id == id) { AppTheme.setId(context, id) }
                            }
                        }
                        // Dark mode offers system, light and dark, with the chip for AppTheme's
                        // current mode selected.
                        Choices(t.darkMode, listOf(DarkMode.SYSTEM to t.modeSystem, DarkMode.LIGHT to t.modeLight,
                            DarkMode.DARK to t.modeDark), AppTheme.darkMode) { AppTheme.setDark(context, it) }
                        // Font chips come from messageFonts, pairing each key with its label.
                        Choices(t.appFont, messageFonts.map { it.key to it.label }, AppTheme.font) { AppTheme.setFont(context, it) }
                        Text(t.language, style = MaterialTheme.typography.bodyMedium)
                        LanguagePicker()
                    }
                }
                item {
                    SettingsGroup(t.wallpaper) {
                        GlassActionRow(Icons.Default.Wallpaper, t.changeWallpaper, GlassTints.purple) { showWallpaperPicker = true }
                        // Toggles the blocked list, which is drawn as separate LazyColumn items
                        // below this panel, not inside it.
                        GlassActionRow(Icons.Default.Block, t.blockedUsers, GlassTints.navy) { showBlocked = !showBlocked }
                    }
                }
                if (showBlocked) {
                    // An empty set shows the empty state. Otherwise each blocked uid is one item,
                    // whose key and content type come from the lookup classes over the same list.
                    // BlockedUsersItemContent returns the item body, which is called here with the
                    // item scope and the index.
                    if (list.isEmpty()) item { EmptyState(t.blockedUsers, t.noBlockedUsers) }
                    else items(list.size, key = BlockedUsersKeyLookup({ it }, list),
                        contentType = BlockedUsersContentTypeLookup(BlockedUsersDefaultKey, list)) { i ->
                        BlockedUsersItemContent(list, names, scope, t)(this, i)
                    }
                }
                item {
                    SettingsGroup(null) {
                        GlassActionRow(Icons.Default.SupportAgent, t.getContactUs(), GlassTints.teal) { showContactUs = true }
                        GlassActionRow(Icons.Default.Share, t.invite, GlassTints.green) {
                            // Shares the invite text as plain text through the system chooser;
                            // runCatching catches a failed start.
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t.inviteShareText)
                            runCatching { context.startActivity(Intent.createChooser(send, null)) }
                        }
                        GlassActionRow(Icons.Default.SystemUpdate, t.updateApp, GlassTints.blue) {
                            // busy is cleared only after checkForUpdate returns, so the label
                            // below shows progress for the whole check.
                            scope.launch { busy = true; checkForUpdate(context, t, updating); busy = false }
                        }
                        // The label shows the first state that applies: downloading, then
                        // checking, then the version.
                        Text(when { updating.value -> t.downloadingUpdate; busy -> t.checkingUpdate; else -> "${t.version} 1.4.43" },
                            Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                item {
                    SettingsGroup(null) {
                        // Sign-out runs in the screen's scope and is given onSignOut to call.
                        GlassActionRow(Icons.AutoMirrored.Filled.Logout, t.signOut, GlassTints.orange) { scope.launch { signOutUser(onSignOut) } }
                        // Nothing is deleted here; this only opens the confirmation dialog below.
                        GlassActionRow(Icons.Default.DeleteForever, t.deleteAccount, GlassTints.red) { confirmDeleteAccount = true }
                    }
                }
            }
        }
    }

    // The dialogs sit outside GlassScreen and show over the list while their flags are set. A
    // preset or built-in pick becomes the home wallpaper and closes the picker. The gallery choice
    // closes the picker first, then asks the system picker for images only, and the result arrives
    // in the launcher above. No onClear is passed, so this picker has no delete button.
    if (showWallpaperPicker) WallpaperPicker(
        current = Wallpaper.home,
        onPick = { Wallpaper.setHome(context, it); showWallpaperPicker = false },
        onGallery = {
            showWallpaperPicker = false
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onDismiss = { showWallpaperPicker = false },
    )

    if (showContactUs) AlertDialog(
        onDismissRequest = { showContactUs = false },
        title = { Text(t.getContactUs()) },
        text = {
            Column {
                Text(t.getContactUsSub())
                // Closes the dialog first, then opens the support chat through onOpenChat, passing
                // the error state along.
                GlassActionRow(Icons.AutoMirrored.Filled.Chat, t.getContactViaChat(), GlassTints.teal) {
                    showContactUs = false
                    scope.launch { openSupportChat(onOpenChat, error) }
                }
                Text(t.getContactViaChatHint(), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = { showContactUs = false }) { Text(t.cancel) } },
    )

    // Only this dialog's confirm button starts deleteAccount, after hiding the dialog; it gets
    // onSignOut and the error state.
    if (confirmDeleteAccount) AlertDialog(
        onDismissRequest = { confirmDeleteAccount = false },
        title = { Text(t.deleteAccountQ) },
        text = { Text(t.deleteAccountBody) },
        confirmButton = {
            TextButton(onClick = { confirmDeleteAccount = false; scope.launch { deleteAccount(onSignOut, error) } }) {
                Text(t.delete, color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = { confirmDeleteAccount = false }) { Text(t.cancel) } },
    )
}

/** A glass panel of settings rows under an optional heading. */
@Composable
private fun SettingsGroup(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // When given, the heading is the first child, above the content.
        title?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
        content()
    }
}

/** A labelled row of chips; the chip of [current] is selected. */
@Composable
private fun <T> Choices(label: String, options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    // Generic over the option value. A chip is selected when its value equals current, a tap
    // passes that value to onPick, and the row scrolls sideways when the chips overflow.
    Text(label, style = MaterialTheme.typography.bodyMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, text) -> FilterChip(current == value, { onPick(value) }, { Text(text) }) }
    }
}

/** A round colour sample, ringed when chosen. */
@Composable
private fun Swatch(brush: Brush, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The fill is clipped to a 34dp circle. The ring is onSurface when selected and transparent
    // otherwise.
    Box(modifier.size(34.dp).clip(CircleShape).background(brush)
        .border(3.dp, if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
        .clickable(onClick = onClick))
}

/** The wallpaper choices of the home screen and of a chat: colour presets, built-in pictures, the gallery; [current]
 *  is ringed, and [onClear] (when given) offers going back to no wallpaper. */
@Composable
internal fun WallpaperPicker(current: String?, onPick: (String) -> Unit, onGallery: () -> Unit, onDismiss: () -> Unit,
                             onClear: (() -> Unit)? = null) {
    val t = I18n.current
    // The delete button exists only when onClear is given; cancel and taps outside the dialog both
    // call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t.changeWallpaper) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(t.getWallpaperColors())
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    // Only the colour presets are compared with current. Each swatch passes its id
                    // to onPick and carries that id as its test tag.
                    wallpaperPresets.forEach { p -> Swatch(wallpaperBrush(p.id), current == p.id, Modifier.testTag(p.id)) { onPick(p.id) } }
                }
                Text(t.getWallpaperBuiltIn())
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    // Built-ins show their picture resource cropped into a 56dp rounded tile, with
                    // no selection ring, and pass their id to onPick.
                    builtInWallpapers.forEach { b ->
                        Image(painterResource(b.res), null, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).testTag(b.id)
                            .clickable { onPick(b.id) }, contentScale = ContentScale.Crop)
                    }
                }
                TextButton(onClick = onGallery) { Text(t.getWallpaperGallery()) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
        dismissButton = onClear?.let { clear -> { TextButton(onClick = clear) { Text(t.delete) } } },
    )
}
