/*
 * Two Compose screens start conversations: one opens a direct chat with a user found by username
 * search, the other gathers several users and creates a named group. Typed queries are held in
 * screen state and fed to a search effect that waits 300 ms before calling Chats.searchUsers. Work
 * sent to Chats runs in a coroutine scope tied to the composition; cancellation is rethrown, and
 * other exceptions become friendlyError text. NewChatScreen reuses the private UserSearch list.
 * NewGroupScreen builds its own list: people from the user's direct chats while the query is
 * blank, and search results otherwise. The chosen group members sit in a snapshot list changed by
 * toggle, which matches users by uid.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.AppUser
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Stateless about the query and selection: the caller owns both and only receives changes through
 * onQueryChange and onUserClick, while results and the error text are kept here.
 */
@Composable
private fun UserSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    selected: Set<String>,
    onUserClick: (AppUser) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = I18n.current
    var results by remember { mutableStateOf<List<AppUser>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keying on query cancels the running effect on each keystroke, so typing "al" then "ali"
    // within 300 ms skips the search for "al" and only "ali" reaches Chats.searchUsers.
    LaunchedEffect(query) {
        delay(300)
        // The old error is cleared only after the delay, so it stays visible while the user is
        // still typing.
        error = null
        try {
            results = Chats.searchUsers(query)
        } catch (e: CancellationException) {
            // Cancellation from a newer query must propagate, not be shown as an error or wipe the
            // results.
            throw e
        } catch (e: Exception) {
            error = friendlyError(e)
            results = emptyList()
        }
    }
    Column(modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(s.searchUsername) },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
        )
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // The empty-state text needs a non-blank query, no results and no error; during the 300 ms
        // wait the previous query's results are still what this check sees.
        if (query.isNotBlank() && results.isEmpty() && error == null)
            Text(
                s.noUserFound,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        LazyColumn {
            items(results, key = { it.uid }) { user ->
                ListItem(
                    headlineContent = { Text(user.name.ifBlank { "@${user.username}" }) },
                    supportingContent = { Text("@${user.username}") },
                    leadingContent = {
                        Avatar(
                            user.name.ifBlank { user.username },
                            photoUrl = user.photoUrl,
                        )
                    },
                    trailingContent = {
                        if (user.uid in selected) Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                    },
                    modifier = Modifier.clickable { onUserClick(user) },
                )
            }
        }
    }
}

/**
 * Tapping a search result opens or fetches a direct chat with that user and passes the string
 * Chats.openDirectChat returns to onOpened; failures stay on this screen as an error line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(onBack: () -> Unit, onOpened: (String) -> Unit) {
    val s = I18n.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Scaffold(topBar = { TopAppBar(title = { Text(s.newChat) }, navigationIcon = {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) }
    }) }) { inner ->
        Column(Modifier.padding(inner)) {
            error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            UserSearch(
                query = query,
                onQueryChange = { query = it },
                selected = emptySet(),
                onUserClick = { u ->
                    scope.launch {
                        try {
                            onOpened(Chats.openDirectChat(u))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = friendlyError(e)
                        }
                    }
                },
            )
        }
    }
}

/**
 * The check button appears only when the group name is not blank, at least one member is picked
 * and no create call is running, which blocks a second submit while one is in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val s = I18n.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // A snapshot list, so adding or removing members recomposes the chips, the check marks and the
    // button visibility.
    val selected = remember { mutableStateListOf<AppUser>() }
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s.newGroup) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) } },
            )
        },
        floatingActionButton = {
            if (name.isNotBlank() && selected.isNotEmpty() && !creating) {
                FloatingActionButton(onClick = {
                    scope.launch {
                        // Setting creating before the call hides the button at once. It is reset
                        // after both success and failure, but not when the coroutine is cancelled.
                        creating = true
                        try {
                            // toList copies the current selection, so later taps cannot change the
                            // members passed to createGroup.
                            onCreated(Chats.createGroup(name, selected.toList()))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = friendlyError(e)
                        }
                        creating = false
                    }
                }) { Icon(Icons.Default.Check, s.create) }
            }
        },
    ) { inner ->
        // Member candidates from my chats (derive users from chats list)
        val me = Auth.uid
        // remember keeps one flow across recompositions. Until it first emits, chats is null and
        // the candidate list is empty.
        val chats by remember { Chats.myChats() }.collectAsState(initial = null)
        // Only direct chats count. A chat whose other member has no name in memberNames gives a
        // blank name and is dropped, and two chats with the same other uid keep only the first.
        val users = remember(chats) {
            (chats ?: emptyList()).filter { !it.isGroup }.mapNotNull { c ->
                val uid = c.otherMember(me ?: "")
                if (uid != null) AppUser(uid, c.memberNames[uid] ?: "", "", null) else null
            }.filter { it.name.isNotBlank() }.distinctBy { it.uid }
        }
        var results by remember { mutableStateOf<List<AppUser>>(emptyList()) }
        LaunchedEffect(query) {
            // A blank query leaves the previous results untouched; they are not shown, because the
            // list switches to the chat-derived users.
            if (query.isBlank()) return@LaunchedEffect
            delay(300)
            // A failed search drops the previous results, so none stand for this query.
            try { results = Chats.searchUsers(query) } catch (e: CancellationException) { throw e } catch (e: Exception) { results = emptyList() }
        }
        Column(Modifier.padding(inner)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(s.groupName) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
            if (selected.isNotEmpty()) {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp)) {
                    // Tapping a chip removes that exact entry from the selection.
                    items(selected, key = { it.uid }) { u ->
                        SuggestionChip(
                            onClick = { selected.remove(u) },
                            label = { Text(u.name) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
            }
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(s.searchUsername) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
            )
            // While the query is blank the list shows people from existing direct chats; once text
            // is typed it shows search results.
            val shown = if (query.isBlank()) users else results
            LazyColumn {
                items(shown, key = { it.uid }) { user ->
                    ListItem(
                        headlineContent = { Text(user.name.ifBlank { "@${user.username}" }) },
                        supportingContent = { Text("@${user.username}") },
                        leadingContent = {
                            Avatar(
                                user.name.ifBlank { user.username },
                                photoUrl = user.photoUrl,
                            )
                        },
                        trailingContent = {
                            if (user.uid in selected.map { it.uid })
                                Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                        },
                        modifier = Modifier.clickable { selected.toggle(user) },
                    )
                }
            }
        }
    }
}

/**
 * Matching is by uid, not equality. If the list holds user uid1 and a search row for uid1 is
 * tapped, every entry with uid1 is removed even when its other fields differ; a tap on uid2
 * appends it at the end.
 */
private fun MutableList<AppUser>.toggle(user: AppUser) {
    if (any { it.uid == user.uid }) removeAll { it.uid == user.uid } else add(user)
}
