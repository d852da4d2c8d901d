/*
 * Initialises the WebRTC native library once per process, guarded by a synchronized check of a
 * volatile flag.
 */
package com.tallenia.talk.call

import android.content.Context
import org.webrtc.PeerConnectionFactory

/** One-time WebRTC native initialisation (safe to call repeatedly). */
object WebRtc {
    @Volatile private var ready = false

    @Synchronized
    fun ensure(context: Context) {
        if (ready) return
        val options = PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        // The flag is set only after initialize returns, so if that call throws, the flag stays
        // false and a later call tries again.
        ready = true
    }
}
