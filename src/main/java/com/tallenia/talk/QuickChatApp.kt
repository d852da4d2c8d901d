/*
 * Installs a crash reporter first, then sets up the app's shared singletons at startup and gives
 * Coil an image loader that can play animations. The crash handler keeps the previous default
 * handler and runs it after it tries to post the stack trace.
 */
package com.tallenia.talk

import android.app.Application
import android.content.Context
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.tallenia.talk.data.PendingSends
import com.tallenia.talk.data.Server
import com.tallenia.talk.push.Notifications
import com.tallenia.talk.ui.AppTheme
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.PinnedChats
import com.tallenia.talk.ui.Wallpaper
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

class QuickChatApp : Application(), ImageLoaderFactory {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Informe de crashes no capturados → /crash. POST síncrono; el manejador por defecto
        // se llama solo después de esperar al envío (join, máx. 5 s).
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Installing this in attachBaseContext means crashes thrown during onCreate are reported
        // as well.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sw = StringWriter(); ex.printStackTrace(PrintWriter(sw))
                val report = "app=1.4.43(78) " +
                    "${Build.MANUFACTURER} ${Build.MODEL} SDK${Build.VERSION.SDK_INT}\n\n$sw"
                // The upload runs on its own thread because the crashing thread may be the main
                // thread, where Android rejects network calls; join waits at most 5000 ms.
                val t = Thread {
                    try {
                        // The target is the quickchat.server system property plus /crash, or a
                        // fixed address when the property is unset.
                        val c = URL(System.getProperty("quickchat.server")?.let { "$it/crash" } ?: "https://reports.example/crash").openConnection() as HttpURLConnection
                        c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 4000; c.readTimeout = 4000
                        c.outputStream.use { it.write(report.toByteArray()) }
                        // Reading the response completes the request; any failure is swallowed so
                        // the default handler below still runs.
                        c.inputStream.use { it.readBytes() }
                    } catch (_: Throwable) {}
                }
                t.start(); t.join(5000)   // enviar ANTES de matar el proceso
            } catch (_: Throwable) {}
            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Each init gets the application context and runs once per process, before any activity is
        // created.
        I18n.init(this)
        AppTheme.init(this)
        Wallpaper.init(this)
        PinnedChats.init(this)
        Server.init(this)
        PendingSends.init(this)
        Notifications.createChannels(this)
    }

    // Decoder de animaciones: ImageDecoder en API 28+ (también WebP animados), si no GifDecoder.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .build()
}
