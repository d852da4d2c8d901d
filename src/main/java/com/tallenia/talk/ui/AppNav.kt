package com.tallenia.talk.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tallenia.talk.nearby.NearbyScreen
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Pops the whole back stack, start included, so back cannot return to login or setup.
 */
private fun NavHostController.resetTo(route: String) =
    navigate(route) { popUpTo(graph.id) { inclusive = true } }

@Composable
fun AppNav(
    pendingChat: MutableStateFlow<String?>,
    pendingShare: MutableStateFlow<String?> = MutableStateFlow<String?>(null),
    pendingProfile: MutableStateFlow<String?> = MutableStateFlow<String?>(null),
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    // Decide the start destination once on launch; until it is known, no graph
    // is mounted.
    var startRoute by remember { mutableStateOf<String?>(null) }
    // Live auth state.
    val uidState = remember { com.tallenia.talk.data.Auth.uidFlow() }
        .collectAsState(initial = com.tallenia.talk.data.Auth.uid)

    LaunchedEffect(Unit) {
        startRoute = when {
            // uid is read only once. A later sign-in goes through the login callback instead.
            com.tallenia.talk.data.Auth.uid == null -> "login"
            // No profile yet (first sign-in) -> create one before anything else.
            // runCatching: a failed check is treated as having a profile.
            runCatching { com.tallenia.talk.data.Auth.hasProfile() }.getOrDefault(true) -> "chats"
            else -> "setup"
        }
    }

    // Once signed in: keep push routing fresh and listen for incoming calls.
    // Restarts on any uid change.
    LaunchedEffect(uidState.value) {
        if (uidState.value == null) return@LaunchedEffect
        // Failures here are ignored so that call listening still starts.
        runCatching { com.tallenia.talk.data.Auth.registerPushToken() }
        // Pull cloud settings.
        runCatching { UserSettings.pull(context) }
        // collect suspends for as long as this uid holds, and the effect is cancelled when it
        // changes.
        com.tallenia.talk.call.Calls.incoming().collect(AppNavCallCollector(this, context))
    }

    // Listen for group call invites aimed at this user.
    LaunchedEffect(uidState.value) {
        if (uidState.value == null) return@LaunchedEffect
        com.tallenia.talk.call.GroupCalls.incoming().collect(AppNavGroupInviteCollector(context))
    }

    // This early return also means the pending-* collectors below start only after the start route
    // is known.
    val start = startRoute ?: run {
        // Loader while auth resolves.
        LoadingBox()
        return
    }

    // Open a chat requested from outside the navigation graph.
    LaunchedEffect(Unit) {
        pendingChat.collect { id ->
            if (id == null) return@collect
            // nav.graph throws until NavHost has set a graph. If that happens, nothing navigates
            // and the id stays in pendingChat.
            val startId = runCatching { nav.graph.findStartDestination().id }.getOrNull() ?: return@collect
            // popUpTo the start destination without inclusive clears everything above it, so back
            // from the chat returns to it. Clearing afterwards lets the same id be requested
            // again, since a StateFlow drops equal values.
            nav.navigate("chat/$id") { popUpTo(startId) }
            pendingChat.value = null
        }
    }

    // Open the share picker when shared text arrives.
    LaunchedEffect(Unit) {
        pendingShare.collect { text ->
            if (text == null) return@collect
            // pendingShare is not cleared here. The share screen reads it and clears it on pick or
            // cancel. The route check avoids stacking a second picker when new text arrives while
            // one is open.
            if (nav.currentDestination?.route != "share") nav.navigate("share")
        }
    }

    // Open a user's profile when a username arrives.
    LaunchedEffect(Unit) {
        pendingProfile.collect { name ->
            if (name == null) return@collect
            nav.navigate("user/${Uri.encode(name)}")
            // Cleared so the same username can open the profile again.
            pendingProfile.value = null
        }
    }

    NavHost(nav, startDestination = start) {
        composable("login") {
            LoginScreen(
                onDone = { hasProfile -> nav.resetTo(if (hasProfile) "chats" else "setup") },
                onNearby = { nav.navigate("nearby") },
            )
        }
        composable("setup") {
            SetupScreen(
                onDone = { nav.resetTo("chats") },
            )
        }
        composable("chats") {
            ChatsScreen(
                onOpenChat = { nav.navigate("chat/$it") },
                onNewChat = { nav.navigate("newchat") },
                onNewGroup = { nav.navigate("newgroup") },
                onProfile = { nav.navigate("profile") },
                onNearby = { nav.navigate("nearby") },
                onSettings = { nav.navigate("settings") },
            )
        }
        composable("chat/{id}") {
            // A missing argument becomes an empty chat id.
            val chatId = it.arguments?.getString("id") ?: ""
            ChatScreen(
                chatId = chatId,
                onBack = { nav.popBackStack() },
                onMedia = { nav.navigate("media/$chatId") },
                onOpenChat = { id -> nav.navigate("chat/$id") },
            )
        }
        composable("media/{id}") {
            SharedMediaScreen(chatId = it.arguments?.getString("id") ?: "", onBack = { nav.popBackStack() })
        }
        composable("newchat") {
            NewChatScreen(
                onBack = { nav.popBackStack() },
                onOpened = { id -> nav.navigate("chat/$id") { popUpTo("chats") } },
            )
        }
        composable("newgroup") {
            NewGroupScreen(
                onBack = { nav.popBackStack() },
                onCreated = { id -> nav.navigate("chat/$id") { popUpTo("chats") } },
            )
        }
        composable("profile") {
            ProfileScreen(onBack = { nav.popBackStack() })
        }
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onSignOut = { nav.resetTo("login") },
                onOpenChat = { nav.navigate("chat/$it") },
            )
        }
        composable("nearby") {
            NearbyScreen(onBack = { nav.popBackStack() })
        }
        // Public profile lookup by username.
        composable("user/{username}") {
            val username = it.arguments?.getString("username") ?: ""
            // Empty string when signed out.
            val me = uidState.value ?: ""
            UserProfileByUsername(
                username = username,
                me = me,
                // Nothing to pop back to: fall back to chats.
                onBack = { if (!nav.popBackStack()) nav.resetTo("chats") },
                onOpenChat = OpenChatLauncher(rememberCoroutineScope()) { id -> nav.navigate("chat/$id") { popUpTo("chats") } },
            )
        }
        // Share-to-app picker, driven by pendingShare.
        composable("share") {
            ShareTargetScreen(
                text = pendingShare.value ?: "",
                onSent = { id ->
                    pendingShare.value = null
                    nav.navigate("chat/$id") { popUpTo("chats") }
                },
                onBack = {
                    pendingShare.value = null
                    nav.popBackStack()
                },
            )
        }
    }
}
