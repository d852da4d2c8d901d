/*
 * Shared no-op callback for a Throwable; the cause is discarded.
 */
package com.tallenia.talk.ui

internal object IgnoreCancellation : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) { }
}
