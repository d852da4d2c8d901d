/*
 * Holds one call record as immutable values: both parties' ids and names, video flag, status and
 * creation time.
 */
package com.tallenia.talk.data

data class CallInfo(
    val id: String,
    val callerId: String,
    val callerName: String,
    val calleeId: String,
    val calleeName: String,
    val video: Boolean,
    val status: String,
    val createdAt: Long,
)
