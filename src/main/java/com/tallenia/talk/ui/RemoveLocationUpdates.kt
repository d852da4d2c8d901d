/*
 * Callback that unregisters the given SingleLocationListener from its LocationManager, whatever
 * Throwable is passed.
 */
package com.tallenia.talk.ui

import android.location.LocationManager

internal class RemoveLocationUpdates(
    private val lm: LocationManager,
    private val listener: SingleLocationListener,
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) { lm.removeUpdates(listener) }
}
