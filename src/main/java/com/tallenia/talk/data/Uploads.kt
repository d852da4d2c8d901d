package com.tallenia.talk.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Process-scoped background upload registry. Uploads run on an independent
 * scope; observers just watch progress + completion. Cancel is explicit.
 */
object Uploads {
    /**
     * SupervisorJob keeps one failed upload from cancelling the others; nothing cancels this
     * scope, so uploads outlive any screen.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = ConcurrentHashMap<String, Job>()

    private val _active = MutableStateFlow<Map<String, Int>>(emptyMap()) // chatId -> progress
    val active: StateFlow<Map<String, Int>> = _active.asStateFlow()

    private fun set(chatId: String, progress: Int) { _active.update { it + (chatId to progress) } }
    private fun clear(chatId: String) { _active.update { it - chatId } }

    fun isActive(chatId: String) = _active.value.containsKey(chatId)

    /**
     * Start a background upload for [chatId], replacing any running one.
     * [block] receives a progress callback. Any exception other than
     * cancellation is emitted to [errors].
     */
    fun start(chatId: String, block: suspend (onProgress: (Int) -> Unit) -> Unit) {
        // Cancellation is cooperative, so the replaced block may still run briefly alongside the
        // new one.
        jobs[chatId]?.cancel()
        set(chatId, 0)
        // Started once it is registered, so its cleanup always finds it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block { p -> set(chatId, p) }
            } catch (e: CancellationException) {
                // cancelled: nothing to report
            } catch (t: Throwable) {
                // With no subscriber the error is dropped; past eight buffered errors, tryEmit
                // returns false and it is lost.
                _errors.tryEmit(t)
            } finally {
                // A replaced upload leaves its successor's entry and progress alone.
                if (jobs.remove(chatId, coroutineContext.job)) clear(chatId)
            }
        }
        jobs[chatId] = job
        job.start()
    }

    fun cancel(chatId: String) {
        jobs[chatId]?.cancel()
        // Cleared at once, so isActive turns false before the cancelled job finishes.
        clear(chatId)
    }

    private val _errors = MutableSharedFlow<Throwable>(extraBufferCapacity = 8)

    /** Upload failures. */
    val errors: MutableSharedFlow<Throwable> get() = _errors
}
