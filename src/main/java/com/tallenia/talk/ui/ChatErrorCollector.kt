/*
 * Shows a toast for each error emitted to this collector.
 */
package com.tallenia.talk.ui

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

internal class ChatErrorCollector(private val context: Context) : FlowCollector<Throwable> {
    override suspend fun emit(value: Throwable) {
        val msg = friendlyError(value)
        // A null from friendlyError means no toast.
        if (msg != null) toast(context, msg)
    }
}
