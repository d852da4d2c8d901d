/*
 * Callback that cancels the wrapped CancellationSignal, whatever Throwable it receives.
 */
package com.tallenia.talk.ui

import android.os.CancellationSignal

internal class CancelSignal(private val signal: CancellationSignal) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) { signal.cancel() }
}
