/*
 * Carries an invitation to join a group call room, audio or video.
 */
package com.tallenia.talk.call

data class GroupInvite(val roomId: String, val chatId: String, val title: String, val callerName: String, val video: Boolean)
