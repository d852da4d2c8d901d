package com.tallenia.talk.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Turns the callback-based offer or answer creation into a suspend call. A creation failure is
 * thrown as IllegalStateException carrying the library's message, which may be null.
 */
private suspend fun PeerConnection.createSdp(offer: Boolean, c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        val obs = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // Resuming a continuation that was cancelled or has already resumed would throw,
                // so late or repeated callbacks are dropped.
                if (cont.isActive) cont.resume(sdp)
            }

            override fun onCreateFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
            }

            // Only the create callbacks resume this continuation.
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }
        if (offer) createOffer(obs, c) else createAnswer(obs, c)
    }

/**
 * Same bridge for applying a description: local picks setLocalDescription, otherwise
 * setRemoteDescription.
 */
private suspend fun PeerConnection.setDescription(local: Boolean, sdp: SessionDescription) =
    suspendCancellableCoroutine { cont ->
        val obs = object : SdpObserver {
            override fun onSetSuccess() {
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onSetFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
            }

            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        }
        if (local) setLocalDescription(obs, sdp) else setRemoteDescription(obs, sdp)
    }

private suspend fun PeerConnection.setLocal(sdp: SessionDescription) = setDescription(true, sdp)

private suspend fun PeerConnection.setRemote(sdp: SessionDescription) = setDescription(false, sdp)
