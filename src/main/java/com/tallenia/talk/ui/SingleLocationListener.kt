/*
 * Delivers one location fix to a waiting coroutine as a latitude/longitude pair, then unregisters
 * itself from the LocationManager it was given.
 */
package com.tallenia.talk.ui

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import kotlinx.coroutines.CancellableContinuation

/** A [LocationListener] that fires once then removes itself. */
public class SingleLocationListener(
    private val cont: CancellableContinuation<Pair<Double, Double>>,
    private val lm: LocationManager,
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        // The isActive check skips a continuation that was already cancelled or resumed, so later
        // fixes are dropped.
        if (cont.isActive) cont.resume(loc.latitude to loc.longitude) { }
        lm.removeUpdates(this)
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
