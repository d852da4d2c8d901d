/*
 * Puts pinned chats first; equal pin status compares as zero.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.Chat

internal class ChatPinnedComparator : Comparator<Chat> {
    override fun compare(a: Chat, b: Chat): Int =
        compareValues(PinnedChats.isPinned(b.id), PinnedChats.isPinned(a.id))
}
