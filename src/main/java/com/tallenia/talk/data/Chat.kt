package com.tallenia.talk.data

import com.tallenia.talk.ui.I18n

data class Chat(
    val id: String,
    val isGroup: Boolean,
    val title: String,                 // grup adı (düz sohbette karşı taraf adı memberNames'te)
    val members: List<String>,
    val memberNames: Map<String, String>,
    val admins: List<String> = emptyList(),   // grupta yönetici uid'leri
    val lastMessage: String,
    val lastTime: Long,
    val unread: Boolean = false,
    val lastSenderId: String? = null,
    val photoUrl: String? = null,      // grup resmi/avatarı
    val memberPhotos: Map<String, String> = emptyMap(), // üye -> avatar URL'i
    val pinnedMessageId: String? = null,  // sabitlenen mesaj
    val pinnedMessage: Message? = null,   // sabitlenenin içeriği
    val official: Boolean = false,        // resmi hesap
    val support: Boolean = false,         // destek sohbeti
    val wallpaper: String? = null,        // bu sohbete özel arkaplan anahtarı
) {
    /** Diğer üyenin uid'i (yalnız düz sohbet) */
    fun otherMember(me: String): String? =
        if (isGroup) null else members.firstOrNull { it != me }

    /**
     * Groups show the title. A direct chat shows the other member's stored name, or the localized
     * chat label when there is no other member or no name.
     */
    fun displayName(me: String): String {
        if (isGroup) return title
        val other = otherMember(me)
        return other?.let { memberNames[it] } ?: I18n.current.chat
    }

    /**
     * Direct chats ignore photoUrl and use the other member's avatar. The result is null if either
     * is missing.
     */
    fun displayPhoto(me: String): String? {
        if (isGroup) return photoUrl
        val other = otherMember(me) ?: return null
        return memberPhotos[other]
    }
}
