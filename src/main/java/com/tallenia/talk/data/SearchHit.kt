package com.tallenia.talk.data

/** Результат поиска по сообщениям: чат, текст, время и отправитель. */
data class SearchHit(
    val chatId: String,
    val chatName: String,
    val isGroup: Boolean,
    val text: String,
    val time: Long,
    val senderName: String?,
)
