package com.tallenia.talk.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Suspends until the offer or answer is created; a creation failure is thrown as
 * IllegalStateException with the library's message.
 */
internal suspend fun PeerConnection.createSdp(offer: Boolean, c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        val observer = object : SdpObserver {
            // The isActive check stops a late callback from resuming a cancelled or already
            // resumed continuation.
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error)) }
            // Set callbacks never fire for a create request.
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }
        if (offer) createOffer(observer, c) else createAnswer(observer, c)
    }

/**
 * Cancelling the caller does not undo the set; the PeerConnection still applies the description.
 */
private suspend fun PeerConnection.setDescription(local: Boolean, sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        val observer = object : SdpObserver {
            override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
            override fun onSetFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
            }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        }
        if (local) setLocalDescription(observer, sdp) else setRemoteDescription(observer, sdp)
    }

internal suspend fun PeerConnection.setLocal(sdp: SessionDescription) = setDescription(true, sdp)
internal suspend fun PeerConnection.setRemote(sdp: SessionDescription) = setDescription(false, sdp)
