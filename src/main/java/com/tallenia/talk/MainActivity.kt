package com.tallenia.talk

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import com.tallenia.talk.ui.AppNav
import com.tallenia.talk.ui.QuickChatTheme
import com.tallenia.talk.ui.appIsDark
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    // Conservan el último valor pendiente (chat, texto compartido, perfil) para la navegación.
    private val pendingChat = MutableStateFlow<String?>(null)
    private val pendingShare = MutableStateFlow<String?>(null)
    private val pendingProfile = MutableStateFlow<String?>(null) // handle de deep link/App Link u/<handle>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Barra de estado transparente y sin contraste forzado en las barras del sistema (API 29+).
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // Handled before setContent so the pending flows already hold any chat, share or profile
        // when AppNav first composes.
        handleIntent(intent)

        setContent {
            QuickChatTheme {
                // Color de la barra de navegación e iconos claros/oscuros según el tema.
                val dk = appIsDark()
                // Reruns whenever the theme flips between dark and light, keeping the navigation
                // bar colour and icon tint in step.
                LaunchedEffect(dk) {
                    window.navigationBarColor = if (dk) 0xFF131E29.toInt() else Color.WHITE
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightNavigationBars = !dk
                    }
                }
                AppNav(pendingChat, pendingShare, pendingProfile)
            }
        }
    }

    /**
     * Intents delivered to the running activity arrive here and feed the same pending flows as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Abrir un chat concreto (tocar una notificación).
        intent?.getStringExtra(EXTRA_CHAT_ID)?.let { pendingChat.value = it }

        // Compartir texto hacia la app (desde otra app).
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val txt = intent.getStringExtra(Intent.EXTRA_TEXT)
            // Missing or blank text is ignored, so an earlier pending share is left untouched.
            if (!txt.isNullOrBlank()) pendingShare.value = txt
        }

        // Enlace directo al perfil: /u/<handle> (App Link/deep link).
        if (intent?.action == Intent.ACTION_VIEW) {
            val segs = intent.data?.pathSegments
            // Only paths whose first segment is u and that have a second segment count; further
            // segments are ignored, so /u/abc/extra yields abc.
            if (segs != null && segs.size >= 2 && segs[0] == "u") pendingProfile.value = segs[1]
        }
    }

    companion object {
        const val EXTRA_CHAT_ID = "chatId"
    }
}
