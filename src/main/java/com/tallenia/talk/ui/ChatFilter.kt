/*
 * The chat list's filter choices, five values including CUSTOM.
 */
package com.tallenia.talk.ui

enum class ChatFilter { ALL, UNREAD, READ, GROUPS, CUSTOM }
