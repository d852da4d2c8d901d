package com.tallenia.talk.ui

import android.location.Location
import java.util.function.Consumer
import kotlinx.coroutines.CancellableContinuation

/** Resumes [cont] with the delivered location as (latitude, longitude), or null when
 * no location is available. */
internal class LocationConsumer(
    private val cont: CancellableContinuation<Pair<Double, Double>?>,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        // Skips a continuation that was cancelled or already resumed, since resuming it a second
        // time throws.
        if (cont.isActive) {
            // A null location resumes with null rather than failing.
            cont.resume(location?.let { it.latitude to it.longitude }) { }
        }
    }
}
