package com.tallenia.talk.data

/** Arama geçmişi kaydı — gelen/giden, görüntülü mü, hangi durumla bitti. */
data class CallLogEntry(
    val id: String,
    val peerId: String,
    val peerName: String,
    val outgoing: Boolean,
    val video: Boolean,
    val status: String,
    val createdAt: Long,
) {
    // "missed" ve "declined" cevapsız sayılır
    val missed get() = status == "missed" || status == "declined"
}
