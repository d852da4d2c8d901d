/*
 * Lists three home tab values, visible only within this module.
 */
package com.tallenia.talk.ui

internal enum class HomeTab { CHATS, CALLS, NEARBY }
