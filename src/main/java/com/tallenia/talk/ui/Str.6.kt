package com.tallenia.talk.ui

// Localized text: properties and functions that pick Arabic or English phrases for the app's screens.
class Str {
    /**
     * AR and EN are separate instances of a class that does not override equals, so `this == AR`
     * compares identity. Only the AR object yields Arabic; EN and any other Str instance fall
     * through to English.
     */
    companion object {
        val AR: Str = Str()
        val EN: Str = Str()
    }

    /**
     * These fields start as empty strings and nothing in this class assigns them. A screen that
     * reads one before it is set shows blank text.
     */
    var viewOnceOpened: String = ""
    var viewOnceTap: String = ""
    var messageFont: String = ""
    var appFont: String = ""
    var about: String = ""
    var aboutHint: String = ""
    var notifTone: String = ""
    var notifToneDefault: String = ""
    var clearCallLog: String = ""
    var clearCallLogQ: String = ""
    var clearCallLogBody: String = ""
    var callLogCleared: String = ""
    var select: String = ""
    var selectAll: String = ""
    var markReadShort: String = ""
    var markUnreadShort: String = ""
    var broadcastShort: String = ""
    var broadcastTitle: String = ""
    var broadcastHint: String = ""
    var pinLimitReached: String = ""
    var removePhoto: String = ""

    // إيموجي التفاعل على الرسالة
    var reactionsTitle: String = ""
    var ok: String = ""
    var removeReaction: String = ""

    // ميديا ومستندات
    var tabPhotosVideos: String = ""
    var tabFiles: String = ""

    // إدارة الأدمن للمجموعة
    var makeAdmin: String = ""
    var dismissAdmin: String = ""
    var blockedUsers: String = ""
    var noBlockedUsers: String = ""
    var officialReadonly: String = ""
    var broadcastAnnounce: String = ""

    /**
     * Every phrase function branches on `this == AR` alone, so adding a third language means
     * touching each one. For example, n = 3 on AR gives "3 أعضاء" and on EN gives "3 members".
     */
    fun membersCount(n: Int): String = if (this == AR) "$n أعضاء" else "$n members"
    fun wantsToChat(name: String) = if (this == AR) "$name عاوز يدردش معاك" else "$name wants to chat with you"
    fun removeMemberConfirm(name: String) = if (this == AR) "متأكد تشيل $name من المجموعة؟" else "Remove $name from the group?"

    // تأكيد هوية الشخص بكود متطابق على الجهازين
    fun confirmCode(name: String, code: String): String =
        if (this == AR) "اتأكد إن الكود ده هو نفس الكود اللي ظاهر عند $name:\n\n$code"
        else "Make sure this code matches the one shown on $name's screen:\n\n$code"

    // شاشة عرض الإيميلات المسجّلة
    fun getRegisteredEmails(): String = if (this == AR) "الإيميلات المسجّلة" else "Registered e-mails"
    /**
     * The count is only interpolated and never formatted. For example, n = 12 on EN gives
     * "Registered e-mails (12)".
     */
    fun registeredEmailsCount(n: Int): String = if (this == AR) "الإيميلات المسجّلة ($n)" else "Registered e-mails ($n)"

    fun getCopyAll(): String = if (this == AR) "نسخ الكل" else "Copy all"
    fun getCopied(): String = if (this == AR) "اتنسخ ✓" else "Copied ✓"
    fun getNoEmails(): String = if (this == AR) "مفيش إيميلات مسجّلة لسه" else "No registered e-mails yet"
    fun getEmailsError(): String = if (this == AR) "مش قادر أجيب القايمة دلوقتي، جرّب تاني" else "Couldn't load the list right now"
    fun getLoading(): String = if (this == AR) "لحظة..." else "Loading..."

    // تغيير الباسورد من إعدادات الحساب
    fun getCurrentPassword(): String = if (this == AR) "الباسورد القديمة" else "Current password"
    fun getErrWrongOldPassword(): String = if (this == AR) "الباسورد القديمة غلط — اكتبها صح" else "The current password is wrong — enter it correctly"

    // حسابات جوجل: الباسورد والإيميل مش بيتغيّروا من هنا
    fun getPasswordGoogleAccount(): String = if (this == AR) "إنت داخل بحساب جوجل، فمفيش باسورد تغيّره هنا. غيّر الباسورد من إعدادات حساب جوجل نفسه." else "You sign in with Google, so there's no password to change here. Manage it in your Google account settings."
    fun getEmailGoogleAccount(): String = if (this == AR) "إيميلك جاي من حساب جوجل، فمينفعش تغيّره من هنا. غيّره من إعدادات حساب جوجل نفسه." else "Your e-mail comes from your Google account, so it can't be changed here. Manage it in your Google account settings."

    // خلفيات المحادثة — ألوان وخلفيات جاهزة وصورة من المعرض
    fun getWallpaperColors(): String = if (this == AR) "ألوان" else "Colors"
    fun getWallpaperBuiltIn(): String = if (this == AR) "خلفيات Quick Chat" else "Quick Chat backgrounds"
    fun getWallpaperGallery(): String = if (this == AR) "من المعرض" else "From gallery"

    // مشاركة بروفايل وشاشة "تواصل معنا"
    fun getShareProfile(): String = if (this == AR) "مشاركة" else "Share"
    fun shareProfileText(name: String) = if (this == AR) "شوف بروفايل $name على Quick Chat:" else "Check out $name on Quick Chat:"
    fun getUserNotFound(): String = if (this == AR) "المستخدم مش موجود" else "User not found"
    fun getContactUs(): String = if (this == AR) "تواصل معنا" else "Contact us"
    fun getContactUsSub(): String = if (this == AR) "اختر طريقة التواصل المناسبة ليك" else "Choose how you'd like to reach us"
    fun getContactViaEmail(): String = if (this == AR) "عبر الإيميل" else "By e-mail"
    fun getContactViaEmailHint(): String = if (this == AR) "برجاء إرسال رسالتك على الإيميل" else "Please send your message to this e-mail"
    fun getContactViaChat(): String = if (this == AR) "عبر الدردشة" else "By chat"
    fun getContactViaChatHint(): String = if (this == AR) "محادثة مباشرة مع فريق Quick Chat" else "Chat directly with the Quick Chat team"
    fun getContactWebsite(): String = if (this == AR) "موقعنا الإلكتروني" else "Our website"
    /**
     * This is the same text for both languages, so it does not check AR.
     */
    fun getSupportName(): String = "Quick Chat Support"

    /**
     * The name is inserted as given. An empty name on EN gives " was added to the group".
     */
    fun sysAddedMember(name: String) = if (this == AR) "تمت إضافة $name إلى المجموعة" else "$name was added to the group"
    fun sysJoined(name: String) = if (this == AR) "$name انضم إلى المجموعة" else "$name joined the group"
    fun sysLeft(name: String) = if (this == AR) "$name غادر المجموعة" else "$name left the group"
    fun sysRemoved(name: String) = if (this == AR) "تمت إزالة $name من المجموعة" else "$name was removed from the group"

    fun getNewTab(): String = if (this == AR) "تبويب جديد" else "New tab"
    fun getTabName(): String = if (this == AR) "اسم التبويب" else "Tab name"
    fun getAddToTab(): String = if (this == AR) "إضافة إلى تبويب" else "Add to a tab"
    fun getRemoveFromTab(): String = if (this == AR) "إزالة من التبويب" else "Remove from tab"
    fun getDeleteTab(): String = if (this == AR) "حذف التبويب" else "Delete tab"

}
