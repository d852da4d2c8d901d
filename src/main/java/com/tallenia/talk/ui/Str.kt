/*
 * Holds every user-facing text of the app as fields of one data class, with two shared instances
 * built in the companion: Str.AR for Arabic and Str.EN for English. Most texts are constructor
 * parameters. A later group lives in body vars, which each table assigns in an apply block right
 * after its constructor call. Texts that need a value filled in, such as a name, a count or a
 * code, are methods rather than fields. Each of those methods picks its Arabic or English template
 * by comparing its receiver with AR.
 */
package com.tallenia.talk.ui

// ───────────── App Strings ─────────────
// All user-facing text, in Arabic (AR) and English (EN).
// User-facing texts of the app, plus the two preset instances exposed by the companion.

data class Str(
    // — Auth —
    var appName: String = "", var tagline: String = "",
    var login: String = "", var newAccount: String = "",
    var emailOrUsername: String = "", var password: String = "",
    var forgotPassword: String = "",
    var resetEmailSent: String = "", var errNoEmailForReset: String = "",
    var errResetGoogle: String = "", var errResetNotFound: String = "",
    var yourName: String = "", var offlineYourName: String = "",
    var fmtBold: String = "", var fmtItalic: String = "", var fmtStrike: String = "", var fmtUnderline: String = "",
    var usernameLatin: String = "", var usernameHint: String = "",
    var emailOptional: String = "", var emailOptionalHint: String = "",
    var emailRequired: String = "", var emailRequiredHint: String = "",
    var errInvalidEmail: String = "",
    var verifyEmailSent: String = "",
    var passwordMin: String = "", var createAccount: String = "", var orWord: String = "",
    var signInGoogle: String = "", var nearbyPrompt: String = "",
    var lastStep: String = "", var setupSubtitle: String = "", var letsStart: String = "",
    var back: String = "",

    // — Home —
    var newGroup: String = "", var myAccount: String = "", var newChat: String = "",
    var noChatsTitle: String = "", var noChatsBody: String = "", var nearbyButton: String = "",
    var voiceCall: String = "", var videoCall: String = "", var groupCall: String = "",

    // — Chat —
    var you: String = "", var more: String = "", var block: String = "", var unblock: String = "",
    var blockedDone: String = "", var unblockedDone: String = "", var report: String = "",
    var leaveGroup: String = "", var youBlocked: String = "", var image: String = "",
    var playVideo: String = "",
    var saveImage: String = "", var saveVideo: String = "", var downloadAll: String = "", var savedToGallery: String = "",
    var saveFailed: String = "",
    var voiceNote: String = "", var recording: String = "", var reportWhat: String = "",
    var send: String = "", var reportThanks: String = "", var typeMessage: String = "",
    var sendImage: String = "", var chat: String = "",

    // — Settings —
    var privacyPolicy: String = "", var signOut: String = "",
    var deleteAccount: String = "", var deleteAccountQ: String = "",
    var deleteAccountBody: String = "", var delete: String = "", var cancel: String = "",
    var language: String = "",

    // — Attach sheet —
    var attach: String = "", var attachPhoto: String = "", var attachFile: String = "",
    var attachLocation: String = "", var attachContact: String = "",
    // — Chat extras —
    var locationMsg: String = "", var contactMsg: String = "", var fileMsg: String = "", var voiceMsg: String = "",
    var openInMaps: String = "", var openFile: String = "",
    var recordHint: String = "",
    var sharedMedia: String = "", var groupInfo: String = "",
    var addMembers: String = "", var adminBadge: String = "", var removeMember: String = "", var add: String = "",
    var rename: String = "", var noSharedMedia: String = "",
    // — Delete for everyone —
    var deleteForEveryoneQ: String = "", var deleteForEveryoneBody: String = "",
    var typingNow: String = "",
    // — Mute / photos —
    var muteChat: String = "", var unmuteChat: String = "", var mutedDone: String = "", var unmutedDone: String = "",
    var changePhoto: String = "", var changeGroupPhoto: String = "",
    var save: String = "", var saved: String = "",
    // — Delete chat —
    var deleteChat: String = "", var deleteChatQ: String = "", var deleteChatBody: String = "",
    var pttHint: String = "", var silence: String = "",
    var callOngoing: String = "", var returnToCall: String = "",
    // — Audio output —
    var audioOutput: String = "", var outEarpiece: String = "", var outSpeaker: String = "", var outBluetooth: String = "",
    var sendLocationQ: String = "", var dragToPickLocation: String = "", var gettingLocation: String = "",
    var locationOff: String = "",

    // — Nearby (offline chat and calls) —
    var callNearby: String = "", var nearbyIncoming: String = "", var nearbyOffline: String = "",
    var replyAction: String = "", var forward: String = "", var copy: String = "",
    var usernameLabel: String = "", var usernameCopied: String = "",
    var edit: String = "", var edited: String = "",
    var forwardTo: String = "", var forwarded: String = "",
    var deleteForMe: String = "", var deleteForEveryone: String = "",
    var searchUsername: String = "", var noUserFound: String = "", var create: String = "",
    var groupName: String = "",
    var nearbyTitle: String = "", var nearbyNamePrompt: String = "", var start: String = "",
    var nearbyInfo: String = "", var nearbyPermNeeded: String = "", var givePermission: String = "",
    var bluetoothOff: String = "", var turnOn: String = "", var searchingPeople: String = "",
    var noPeersYet: String = "", var connected: String = "", var nearYou: String = "", var chatVerb: String = "",
    var connect: String = "", var accept: String = "", var reject: String = "",
    var connectedOffline: String = "", var disconnected: String = "",
    var callDecline: String = "", var callAnswer: String = "", var mute: String = "", var speaker: String = "",
    var camera: String = "", var flip: String = "", var hangUp: String = "",
    var incomingVideo: String = "", var incomingVoice: String = "",
    var ringingStatus: String = "", var connecting: String = "",

    var chMessages: String = "", var chCalls: String = "", var reply: String = "",

    // — Errors —
    var errNoGoogleAccount: String = "", var errUsernameTaken: String = "",
    var errInvalidUsername: String = "", var errWeakPassword: String = "", var errEmailInUse: String = "",
    var errWrongCredentials: String = "", var errReloginNeeded: String = "", var errNoInternet: String = "",
    var errCantReachServer: String = "", var errChatNotFound: String = "", var errTooLarge: String = "",
    var errBadType: String = "", var errNoProfile: String = "", var errUnauthenticated: String = "",
    var errServer: String = "", var errGeneric: String = "",

    // — Home tools —
    var markAllRead: String = "", var deleteAllChats: String = "", var deleteAllChatsQ: String = "",
    var deleteAllChatsBody: String = "",
    var search: String = "", var searchHint: String = "", var noResults: String = "",
    var nearbyNoNet: String = "",
    var updateApp: String = "", var version: String = "", var upToDate: String = "", var checkingUpdate: String = "",
    var allReadDone: String = "",

    // — Video call —
    var hideMyVideo: String = "", var showMyVideo: String = "",

    // — Update prompt —
    var updateAvailable: String = "", var updateAvailableBody: String = "", var updateNow: String = "", var later: String = "",

    // — Chats list filters —
    var filterAll: String = "", var filterUnread: String = "", var filterRead: String = "",
    var filterGroups: String = "", var filterCustom: String = "",
    var searchChats: String = "",
    var customEmptyTitle: String = "", var customEmptyBody: String = "",
    var addToCustom: String = "", var removeFromCustom: String = "",
    // — Home tab labels + settings section —
    var tabChats: String = "", var tabCalls: String = "", var tabNearbyShort: String = "",
    var settings: String = "", var appearance: String = "", var wallpaper: String = "", var changeWallpaper: String = "",
    var darkMode: String = "", var modeSystem: String = "", var modeLight: String = "", var modeDark: String = "",
    // — Share + account management —
    var invite: String = "", var inviteShareText: String = "",
    // — Account: change password / email —
    var changePassword: String = "", var newPassword: String = "", var passwordChanged: String = "",
    var changeEmail: String = "", var newEmail: String = "", var currentEmailLabel: String = "",
    var emailChangeHint: String = "", var emailChangeSent: String = "",
    // — Tabs + settings extras —
    var callsEmptyTitle: String = "", var callsEmptyBody: String = "",
    var downloadingUpdate: String = "",
    // — Calls —
    var callOutgoing: String = "", var callIncoming: String = "", var callMissed: String = "",
    // — Pin / copy —
    var pinChat: String = "", var unpinChat: String = "",
) {
    // The JVM allows 255 parameter slots per method. A data class whose parameters all have
    // defaults fits at most 245 of them (245 + 8 default masks + marker + this); 246 fails at
    // class load with "Too many arguments in method signature". The texts past that limit are
    // therefore plain body vars: AR and EN set them in the .apply { } after their constructor
    // call, and they are not part of equals, hashCode, toString or copy().
    var numberCopied: String = ""
    // — Message features: copy number + pin message + view-once —
    var copyNumber: String = ""
    // The pin texts are body vars, like numberCopied above them, so they exist only on an instance
    // whose apply block sets them. For example, EN.pinMessage is "Pin message", but
    // EN.copy().pinMessage is "".
    var pinMessage: String = ""
    var unpinMessage: String = ""
    var pinnedMessage: String = ""
    // The view-once trio is set in both apply blocks. EN gives viewOnce "View once",
    // viewOnceOpened "Opened" and viewOnceTap "Tap to view once". On any Str made by the
    // constructor or by copy(), all three stay "" until they are assigned.
    var viewOnce: String = ""
    var viewOnceOpened: String = ""
    var viewOnceTap: String = ""
    // — Fonts —
    var messageFont: String = ""
    // messageFont and appFont are two separate keys, so each table can word the two font settings
    // differently. Both AR and EN give each one its own value in the apply block.
    var appFont: String = ""
    // — About + notification tone —
    var about: String = ""
    // aboutHint pairs with about in the line above. In both tables, about is a short label and
    // aboutHint is the longer prompt text.
    var aboutHint: String = ""
    // notifTone and notifToneDefault are set together in each apply block. A table that assigned
    // only one of them would show the other as blank text.
    var notifTone: String = ""
    var notifToneDefault: String = ""
    // — Call log —
    var clearCallLog: String = ""
    // The call-log texts follow the same Q/Body naming as deleteAccountQ and deleteAccountBody:
    // clearCallLogQ is the question, clearCallLogBody the explanation under it, and callLogCleared
    // the result text. All three are body vars, so copy() drops them.
    var clearCallLogQ: String = ""
    var clearCallLogBody: String = ""
    var callLogCleared: String = ""
    // select and selectAll are separate keys from the constructor's filterAll and markAllRead.
    // Changing one of them in a table leaves the others untouched.
    var select: String = ""
    var selectAll: String = ""
    // markReadShort and markUnreadShort are the short forms. In EN they match filterRead and
    // filterUnread word for word ("Read", "Unread"), but they stay separate keys, so either pair
    // can be reworded without touching the other.
    var markReadShort: String = ""
    var markUnreadShort: String = ""
    // The three broadcast keys are independent. In AR, broadcastShort and broadcastTitle hold the
    // same text, while EN gives "Broadcast" and "Group message". Each language can therefore merge
    // or split these labels as it needs.
    var broadcastShort: String = ""
    var broadcastTitle: String = ""
    var broadcastHint: String = ""
    // pinLimitReached is plain text. The 5 inside it is written into both the AR and EN values, so
    // that number has to be kept matching by hand in both apply blocks.
    var pinLimitReached: String = ""
    // removePhoto is set to the text for having no photo in both tables ("No photo" in EN). It is
    // a body var, so a copy() of either table shows it blank.
    var removePhoto: String = ""
    // إيموجي التفاعل على الرسالة
    var reactionsTitle: String = ""
    // ok and removeReaction sit with reactionsTitle as the reaction texts. removeReaction is a
    // separate key from the constructor's removeMember, even though EN gives both of them
    // "Remove".
    var ok: String = ""
    var removeReaction: String = ""
    // ميديا ومستندات
    var tabPhotosVideos: String = ""
    // tabPhotosVideos and tabFiles are the pair of tab labels. EN shortens the first to "Media",
    // which is why it is kept apart from the longer sharedMedia key.
    var tabFiles: String = ""
    // إدارة الأدمن للمجموعة
    var makeAdmin: String = ""
    // makeAdmin and dismissAdmin are worded as opposite actions in both tables. adminBadge, a
    // constructor parameter, stays the separate short badge text.
    var dismissAdmin: String = ""
    // blockedUsers is a title, and noBlockedUsers is the text for when that list is empty. Both
    // are assigned in each apply block.
    var blockedUsers: String = ""
    var noBlockedUsers: String = ""
    // officialReadonly and broadcastAnnounce are the last two body vars. Each apply block ends by
    // assigning them, so a new body var added after them also has to be appended to both blocks.
    var officialReadonly: String = ""
    var broadcastAnnounce: String = ""

    /**
     * Every phrase function branches on `this == AR` alone, so adding a third language means
     * touching each one. For example, n = 3 on AR gives "3 أعضاء" and on EN gives "3 members".
     * Str is a data class, so `this == AR` compares the constructor texts field by field, not
     * identity. AR and EN differ in those texts, so only AR (or an equal copy of it) yields
     * Arabic; EN and any other Str instance fall through to English.
     */
    fun membersCount(n: Int): String = if (this == AR) "$n أعضاء" else "$n members"
    // This works like membersCount: the name is inserted as given, with no trimming or escaping.
    // For example, wantsToChat("Sam") on EN gives "Sam wants to chat with you". Because the check
    // is structural, AR.copy(login = "x") no longer equals AR and gets the English template.
    fun wantsToChat(name: String) = if (this == AR) "$name عاوز يدردش معاك" else "$name wants to chat with you"
    // The name goes inside the confirmation question. On EN, removeMemberConfirm("Sam") gives
    // "Remove Sam from the group?". An empty name still builds a sentence, with the space around
    // the gap left in place.
    fun removeMemberConfirm(name: String) = if (this == AR) "متأكد تشيل $name من المجموعة؟" else "Remove $name from the group?"

    // تأكيد هوية الشخص بكود متطابق على الجهازين
    fun confirmCode(name: String, code: String): String =
        if (this == AR) "اتأكد إن الكود ده هو نفس الكود اللي ظاهر عند $name:\n\n$code"
        else "Make sure this code matches the one shown on $name's screen:\n\n$code"

    // شاشة عرض الإيميلات المسجّلة
    fun getRegisteredEmails(): String = if (this == AR) "الإيميلات المسجّلة" else "Registered e-mails"
    // The count is placed inside parentheses after the title, with no plural handling. On EN,
    // registeredEmailsCount(0) gives "Registered e-mails (0)" and registeredEmailsCount(1) gives
    // "Registered e-mails (1)".
    fun registeredEmailsCount(n: Int): String = if (this == AR) "الإيميلات المسجّلة ($n)" else "Registered e-mails ($n)"

    // These get-prefixed texts are Kotlin functions, not properties, so callers must write
    // str.getCopyAll(). Unlike body vars, they survive copy(): AR.copy().getCopyAll() still
    // returns the Arabic text, because the copy equals AR.
    fun getCopyAll(): String = if (this == AR) "نسخ الكل" else "Copy all"
    fun getCopied(): String = if (this == AR) "اتنسخ ✓" else "Copied ✓"
    // getNoEmails is the empty-list text, and getEmailsError is the text for a failed load. They
    // are separate functions, so an empty result and a failure can be shown differently.
    fun getNoEmails(): String = if (this == AR) "مفيش إيميلات مسجّلة لسه" else "No registered e-mails yet"
    fun getEmailsError(): String = if (this == AR) "مش قادر أجيب القايمة دلوقتي، جرّب تاني" else "Couldn't load the list right now"
    // getLoading returns a fixed text per language and takes no arguments, so every call on the
    // same receiver returns the same text.
    fun getLoading(): String = if (this == AR) "لحظة..." else "Loading..."

    // تغيير الباسورد من إعدادات الحساب
    fun getCurrentPassword(): String = if (this == AR) "الباسورد القديمة" else "Current password"
    // This text asks for the current password to be entered again. It is separate from the
    // constructor key errWrongCredentials, which names the username/email and password together.
    fun getErrWrongOldPassword(): String = if (this == AR) "الباسورد القديمة غلط — اكتبها صح" else "The current password is wrong — enter it correctly"

    // حسابات جوجل: الباسورد والإيميل مش بيتغيّروا من هنا
    fun getPasswordGoogleAccount(): String = if (this == AR) "إنت داخل بحساب جوجل، فمفيش باسورد تغيّره هنا. غيّر الباسورد من إعدادات حساب جوجل نفسه." else "You sign in with Google, so there's no password to change here. Manage it in your Google account settings."
    // getPasswordGoogleAccount and getEmailGoogleAccount are separate texts for the two account
    // screens. Both point the user to their Google account settings instead of offering a change
    // here.
    fun getEmailGoogleAccount(): String = if (this == AR) "إيميلك جاي من حساب جوجل، فمينفعش تغيّره من هنا. غيّره من إعدادات حساب جوجل نفسه." else "Your e-mail comes from your Google account, so it can't be changed here. Manage it in your Google account settings."

    // خلفيات المحادثة — ألوان وخلفيات جاهزة وصورة من المعرض
    fun getWallpaperColors(): String = if (this == AR) "ألوان" else "Colors"
    // The three wallpaper texts name the sources a wallpaper can come from: colors, built-in
    // backgrounds and the gallery. Each one branches on AR like the rest.
    fun getWallpaperBuiltIn(): String = if (this == AR) "خلفيات Quick Chat" else "Quick Chat backgrounds"
    fun getWallpaperGallery(): String = if (this == AR) "من المعرض" else "From gallery"

    // مشاركة بروفايل وشاشة "تواصل معنا"
    fun getShareProfile(): String = if (this == AR) "مشاركة" else "Share"
    // The name is inserted once, and the text ends with a colon. No link is added here, so
    // anything shown after the colon has to come from elsewhere. On EN, shareProfileText("Sam")
    // gives "Check out Sam on Quick Chat:".
    fun shareProfileText(name: String) = if (this == AR) "شوف بروفايل $name على Quick Chat:" else "Check out $name on Quick Chat:"
    // getUserNotFound is a separate key from the constructor's noUserFound, which is worded around
    // searching by name.
    fun getUserNotFound(): String = if (this == AR) "المستخدم مش موجود" else "User not found"
    // getContactUs and getContactUsSub are the title and subtitle for the contact choices. The
    // email and chat texts below come in label-and-hint pairs.
    fun getContactUs(): String = if (this == AR) "تواصل معنا" else "Contact us"
    fun getContactUsSub(): String = if (this == AR) "اختر طريقة التواصل المناسبة ليك" else "Choose how you'd like to reach us"
    // Each contact route has a label function and a matching Hint function. A new route should add
    // both, each with an AR branch and an English fallback.
    fun getContactViaEmail(): String = if (this == AR) "عبر الإيميل" else "By e-mail"
    fun getContactViaEmailHint(): String = if (this == AR) "برجاء إرسال رسالتك على الإيميل" else "Please send your message to this e-mail"
    fun getContactViaChat(): String = if (this == AR) "عبر الدردشة" else "By chat"
    fun getContactViaChatHint(): String = if (this == AR) "محادثة مباشرة مع فريق Quick Chat" else "Chat directly with the Quick Chat team"
    // getContactWebsite returns only a label. No address is built here.
    fun getContactWebsite(): String = if (this == AR) "موقعنا الإلكتروني" else "Our website"
    // This is the only function here that returns the same text for every receiver. It never
    // compares with AR, so AR and EN both give "Quick Chat Support".
    fun getSupportName(): String = "Quick Chat Support"

    // The sys texts build group event lines by inserting the member's name. On EN,
    // sysAddedMember("Sam") gives "Sam was added to the group". An empty name gives " was added to
    // the group", with a leading space.
    fun sysAddedMember(name: String) = if (this == AR) "تمت إضافة $name إلى المجموعة" else "$name was added to the group"
    // sysJoined and sysAdded differ only in wording, and each takes just the joining member's
    // name. The caller chooses which event text applies.
    fun sysJoined(name: String) = if (this == AR) "$name انضم إلى المجموعة" else "$name joined the group"
    // On EN, sysLeft("Sam") gives "Sam left the group". On AR, the name comes first in the
    // sentence as well.
    fun sysLeft(name: String) = if (this == AR) "$name غادر المجموعة" else "$name left the group"
    // sysRemoved names only the removed member. On EN, sysRemoved("Sam") gives "Sam was removed
    // from the group".
    fun sysRemoved(name: String) = if (this == AR) "تمت إزالة $name من المجموعة" else "$name was removed from the group"

    // The tab texts cover creating, naming, adding to, removing from and deleting a tab. Each one
    // is a fixed text per language, chosen by the same AR comparison.
    fun getNewTab(): String = if (this == AR) "تبويب جديد" else "New tab"
    fun getTabName(): String = if (this == AR) "اسم التبويب" else "Tab name"
    fun getAddToTab(): String = if (this == AR) "إضافة إلى تبويب" else "Add to a tab"
    fun getRemoveFromTab(): String = if (this == AR) "إزالة من التبويب" else "Remove from tab"
    fun getDeleteTab(): String = if (this == AR) "حذف التبويب" else "Delete tab"

    // The two shared tables live here, so Str.AR and Str.EN are static values built once, when Str
    // is first initialised, and reading either one builds both. Every parameter of Str defaults to
    // "", so a table that leaves a key out still compiles and shows that key as blank text. A new
    // key therefore has to be given a value in both AR and EN below. The fields are var and each
    // table is one shared instance, so assigning to a field of Str.AR or Str.EN changes that text
    // for every reader of the table. A variant for a single place should be made with copy(),
    // which leaves the shared table as it was, but copy() carries only the constructor parameters:
    // the body vars above start blank in the copy and have to be assigned again. Because Str is a
    // data class, equals and hashCode cover the constructor parameters (not the body vars), so
    // comparing a Str against AR or EN checks those texts field by field rather than by identity.
    companion object {
        /**
         * The Arabic table. Named arguments let the texts be listed in any order, and every key
         * left out falls back to the default "". The result of the constructor call then passes
         * through apply before it is stored in AR.
         */
        val AR = Str(
            appName = "Quick-Chat",
            tagline = "Online And offline",
            login = "دخول",
            newAccount = "حساب جديد",
            emailOrUsername = "الإيميل أو اسم المستخدم",
            password = "الباسورد",
            forgotPassword = "نسيت كلمة السر؟",
            resetEmailSent = "بعتنا لك رابط تغيير الباسورد على إيميلك، بصّ في الرسائل (والسبام)",
            errNoEmailForReset = "اكتب الإيميل المسجّل على حسابك. لو سجّلت باسم مستخدم من غير إيميل، كلّم الدعم عشان يغيّرلك الباسورد",
            errResetGoogle = "الحساب ده بيدخل بحساب جوجل — استخدم زرار «الدخول بحساب جوجل»",
            errResetNotFound = "مفيش حساب مسجّل بالإيميل ده",
            yourName = "اسمك",
            offlineYourName = "اكتب اسمك",
            fmtBold = "عريض",
            fmtItalic = "مائل",
            fmtStrike = "مشطوب",
            fmtUnderline = "تحته خط",
            usernameLatin = "اسم المستخدم (بالإنجليزي)",
            usernameHint = "الناس هتدوّر عليك بيه",
            emailOptional = "الإيميل (اختياري)",
            emailOptionalHint = "لو سبته فاضي، هتدخل باسم المستخدم والباسورد",
            emailRequired = "الإيميل (اختياري)",
            emailRequiredHint = "لاستعادة كلمة السر بس لو نسيتها",
            errInvalidEmail = "اكتب إيميل صحيح",
            verifyEmailSent = "تم إنشاء حسابك! بعتنا لك إيميل تأكيد — افتحه وأكّد إيميلك (بصّ في السبام كمان)",
            passwordMin = "الباسورد (6 حروف على الأقل)",
            createAccount = "إنشاء حساب",
            orWord = "أو",
            signInGoogle = "الدخول بحساب جوجل",
            nearbyPrompt = "مفيش نت؟ دردش مع اللي جنبك بالبلوتوث",
            lastStep = "خطوة أخيرة",
            setupSubtitle = "اختار اسمك واسم مستخدم عشان صحابك يلاقوك",
            letsStart = "يلا نبدأ",
            back = "رجوع",
            newGroup = "مجموعة جديدة",
            myAccount = "حسابي",
            newChat = "محادثة جديدة",
            noChatsTitle = "لسه مفيش محادثات",
            noChatsBody = "دوس على زرار القلم عشان تدوّر على صاحبك باسم المستخدم بتاعه",
            nearbyButton = "دردشة بالبلوتوث بدون نت",
            voiceCall = "مكالمة صوتية",
            videoCall = "مكالمة فيديو",
            groupCall = "مكالمة جماعية",
            you = "أنت",
            more = "المزيد",
            block = "حظر",
            unblock = "إلغاء الحظر",
            blockedDone = "تم الحظر",
            unblockedDone = "تم إلغاء الحظر",
            report = "إبلاغ",
            leaveGroup = "الخروج من الجروب",
            youBlocked = "إنت حاظر الشخص ده",
            image = "صورة",
            playVideo = "تشغيل الفيديو",
            saveImage = "حفظ الصورة",
            saveVideo = "حفظ الفيديو",
            downloadAll = "تحميل الكل",
            savedToGallery = "تم الحفظ في المعرض",
            saveFailed = "فشل حفظ الصورة",
            voiceNote = "رسالة صوتية",
            recording = "بيسجّل...",
            reportWhat = "إيه المشكلة؟",
            send = "إرسال",
            reportThanks = "شكرًا، هنراجع البلاغ",
            typeMessage = "اكتب رسالة",
            sendImage = "إرسال صورة",
            chat = "محادثة",
            privacyPolicy = "سياسة الخصوصية",
            signOut = "تسجيل خروج",
            deleteAccount = "حذف الحساب",
            deleteAccountQ = "حذف الحساب؟",
            deleteAccountBody = "هيتمسح حسابك وبياناتك ومش هتقدر ترجّعه تاني.",
            delete = "احذف",
            cancel = "إلغاء",
            language = "اللغة",
            deleteForEveryoneQ = "تمسح الرسالة للطرفين؟",
            deleteForEveryoneBody = "الرسالة هتتشال من عندك ومن عند الطرف التاني.",
            attach = "إرفاق",
            attachPhoto = "صورة أو فيديو",
            attachFile = "ملف",
            attachLocation = "موقع",
            attachContact = "جهة اتصال",
            locationMsg = "📍 موقع",
            contactMsg = "👤 جهة اتصال",
            fileMsg = "📎 ملف",
            voiceMsg = "🎤 رسالة صوتية",
            openInMaps = "افتح في الخرائط",
            openFile = "افتح الملف",
            recordHint = "بيسجّل... اضغط إرسال أو ✕ للإلغاء",
            sharedMedia = "الوسائط والملفات المشتركة",
            groupInfo = "معلومات المجموعة",
            addMembers = "إضافة أعضاء",
            adminBadge = "مدير",
            removeMember = "إزالة",
            add = "إضافة",
            rename = "تغيير الاسم",
            noSharedMedia = "لسه مفيش صور أو ملفات اتبعتت هنا",
            typingNow = "بيكتب...",
            muteChat = "كتم المحادثة",
            unmuteChat = "إلغاء الكتم",
            mutedDone = "تم كتم المحادثة",
            unmutedDone = "تم إلغاء الكتم",
            changePhoto = "تغيير الصورة",
            changeGroupPhoto = "تغيير صورة المجموعة",
            save = "حفظ",
            saved = "تم الحفظ",
            deleteChat = "مسح الشات كله",
            deleteChatQ = "مسح الشات كله؟",
            deleteChatBody = "هتمسح المحادثة دي من عندك.",
            pttHint = "دوس على المايك وابدأ سجّل",
            silence = "صامت",
            callOngoing = "مكالمة شغّالة",
            returnToCall = "ارجع للمكالمة",
            audioOutput = "مخرج الصوت",
            outEarpiece = "السماعة",
            outSpeaker = "السبيكر",
            outBluetooth = "بلوتوث",
            sendLocationQ = "تبعت موقعك الحالي؟",
            dragToPickLocation = "اسحب الخريطة لتحديد الموقع",
            gettingLocation = "بيجيب موقعك...",
            locationOff = "الموقع (GPS) مقفول — افتحه عشان الدردشة القريبة تشتغل",
            callNearby = "مكالمة",
            nearbyIncoming = "مكالمة صوتية بدون نت",
            nearbyOffline = "مكالمة بدون نت",
            replyAction = "رد",
            forward = "تحويل",
            copy = "نسخ",
            usernameLabel = "اسم المستخدم",
            usernameCopied = "اتنسخ اسم المستخدم",
            edit = "تعديل",
            edited = "معدّلة",
            forwardTo = "تحويل لـ",
            forwarded = "تم التحويل",
            deleteForMe = "امسح عندي",
            deleteForEveryone = "امسح عند الكل",
            searchUsername = "دوّر باسم المستخدم",
            noUserFound = "مفيش حد بالاسم ده",
            create = "إنشاء",
            groupName = "اسم الجروب",
            nearbyTitle = "دردشة بدون نت",
            nearbyNamePrompt = "الناس اللي جنبك هيشوفوك بالاسم ده:",
            start = "ابدأ",
            nearbyInfo = "بتشتغل من غير إنترنت عن طريق البلوتوث والواي فاي المباشر، والمسافة لحد حوالي 30 لـ 100 متر. لازم الشخص التاني يكون فاتح نفس الشاشة دي.",
            nearbyPermNeeded = "محتاجين إذن البلوتوث والأجهزة القريبة عشان الخاصية دي تشتغل.",
            givePermission = "إدّي الإذن",
            bluetoothOff = "البلوتوث مقفول",
            turnOn = "افتحه",
            searchingPeople = "بدوّر على الناس اللي حواليك...",
            noPeersYet = "لسه مفيش حد ظاهر. خلّي صاحبك يفتح \"دردشة بدون نت\" على موبايله وقرّبوا من بعض.",
            connected = "متصل",
            nearYou = "قريب منك",
            chatVerb = "دردش",
            connect = "اتصل",
            accept = "قبول",
            reject = "رفض",
            connectedOffline = "متصل بدون نت",
            disconnected = "الاتصال اتقطع",
            callDecline = "رفض",
            callAnswer = "رد",
            mute = "كتم",
            speaker = "سماعة",
            camera = "الكاميرا",
            flip = "قلب",
            hangUp = "إنهاء",
            incomingVideo = "مكالمة فيديو واردة",
            incomingVoice = "مكالمة صوتية واردة",
            ringingStatus = "بيرن...",
            connecting = "جاري التوصيل...",
            chMessages = "الرسايل",
            chCalls = "المكالمات",
            reply = "رد",
            errNoGoogleAccount = "مفيش حساب جوجل على الموبايل ده",
            errUsernameTaken = "اسم المستخدم ده محجوز، جرّب اسم تاني",
            errInvalidUsername = "اسم المستخدم لازم يكون من 3 لـ 20 حرف إنجليزي أو أرقام أو _ .",
            errWeakPassword = "الباسورد لازم يكون 6 حروف على الأقل",
            errEmailInUse = "فيه حساب متسجّل بالإيميل ده قبل كده",
            errWrongCredentials = "البيانات غلط، راجع اسم المستخدم أو الإيميل والباسورد",
            errReloginNeeded = "لازم تسجّل خروج وتدخل تاني الأول، وبعدين جرّب تاني",
            errNoInternet = "مفيش اتصال بالإنترنت",
            errCantReachServer = "مش قادر أوصل للسيرفر، اتأكد من النت وجرّب تاني",
            errChatNotFound = "المحادثة دي مش موجودة أو إنت مش فيها",
            errTooLarge = "الملف كبير أوي (أقصى حاجة 60 ميجا)",
            errBadType = "نوع الملف ده مش مدعوم",
            errNoProfile = "لازم تكمّل بيانات حسابك الأول",
            errUnauthenticated = "لازم تسجّل دخول تاني",
            errServer = "حصل خطأ في السيرفر، جرّب تاني",
            errGeneric = "حصل خطأ، جرّب تاني",
            markAllRead = "قراءة الكل",
            deleteAllChats = "مسح الكل",
            deleteAllChatsQ = "مسح كل المحادثات؟",
            deleteAllChatsBody = "هتتشال كل المحادثات من عندك.",
            search = "بحث",
            searchHint = "دوّر في كل المحادثات",
            noResults = "مفيش نتايج",
            nearbyNoNet = "الأجهزة القريبة · بدون نت",
            updateApp = "تحديث البرنامج",
            version = "النسخة",
            upToDate = "إنت على أحدث نسخة",
            checkingUpdate = "بيتأكد من التحديث...",
            allReadDone = "اتقروا كلهم",
            hideMyVideo = "إخفاء صورتي",
            showMyVideo = "إظهار صورتي",
            updateAvailable = "فيه نسخة جديدة",
            updateAvailableBody = "فيه نسخة أحدث من كويك شات. تحب تحدّث دلوقتي؟",
            updateNow = "تحديث",
            later = "بعدين",
            filterAll = "الكل",
            filterUnread = "غير مقروءة",
            filterRead = "مقروءة",
            filterGroups = "مجموعات",
            filterCustom = "المفضلة",
            searchChats = "البحث في المحادثات",
            customEmptyTitle = "قائمة المفضلة فاضية",
            customEmptyBody = "اضغط مطوّلاً على أي محادثة واختار \"إضافة للمفضلة\" عشان تظهر هنا.",
            addToCustom = "إضافة للمفضلة",
            removeFromCustom = "إزالة من المفضلة",
            tabChats = "الشاتات",
            tabCalls = "الاتصالات",
            tabNearbyShort = "بدون نت",
            settings = "الإعدادات",
            appearance = "شكل البرنامج",
            wallpaper = "خلفية الصفحة الرئيسية",
            changeWallpaper = "تغيير الخلفية",
            darkMode = "الوضع الداكن",
            modeSystem = "نظام الجهاز",
            modeLight = "فاتح",
            modeDark = "داكن",
            invite = "ادعُ أصدقاءك",
            inviteShareText = "تعالى نكلّم بعض على كويك شات 💬\nحمّل البرنامج من هنا:\nhttps://quickchat.example/app",
            changePassword = "تغيير كلمة السر",
            newPassword = "كلمة السر الجديدة",
            passwordChanged = "اتغيّرت كلمة السر",
            changeEmail = "تغيير الإيميل",
            newEmail = "الإيميل الجديد",
            currentEmailLabel = "الإيميل الحالي:",
            emailChangeHint = "هنبعت رسالة تأكيد على الإيميل الجديد — الإيميل مايتغيّرش إلا لما تفتح الرسالة وتأكّد",
            emailChangeSent = "بعتنا رسالة تأكيد على الإيميل الجديد، افتحها عشان يتم التغيير",
            callsEmptyTitle = "لسه مفيش مكالمات",
            callsEmptyBody = "مكالماتك الصادرة والواردة هتظهر هنا.",
            downloadingUpdate = "جاري التحديث...",
            callOutgoing = "صادرة",
            callIncoming = "واردة",
            callMissed = "فائتة",
            pinChat = "تثبيت المحادثة",
            unpinChat = "إلغاء التثبيت",
        ).apply {
            // apply runs on the new instance before the result is assigned to AR, so no reader
            // ever sees AR with these body vars still blank. Inside the lambda, this is that
            // instance, so these lines are plain assignments to its vars.
            numberCopied = "اتنسخ الرقم"
            copyNumber = "نسخ الرقم"
            pinMessage = "تثبيت الرسالة"
            unpinMessage = "إلغاء تثبيت الرسالة"
            pinnedMessage = "رسالة مثبّتة"
            viewOnce = "تُفتح مرة واحدة"
            viewOnceOpened = "تم فتحها"
            viewOnceTap = "اضغط للعرض مرة واحدة"
            messageFont = "خط الرسالة"
            appFont = "خط البرنامج"
            about = "نبذة"
            aboutHint = "اكتب نبذة عنك"
            notifTone = "نغمة الإشعار"
            notifToneDefault = "النغمة الافتراضية"
            clearCallLog = "مسح سجل المكالمات"
            clearCallLogQ = "تمسح سجل المكالمات؟"
            clearCallLogBody = "هيتشال سجل المكالمات من عندك بس — المحادثات مش هتتمسح."
            callLogCleared = "اتمسح سجل المكالمات"
            select = "تحديد"
            selectAll = "تحديد الكل"
            markReadShort = "مقروء"
            markUnreadShort = "غير مقروء"
            // broadcastShort and broadcastTitle get the same Arabic text here. They stay two keys
            // because EN words them differently.
            broadcastShort = "رسالة جماعية"
            broadcastTitle = "رسالة جماعية"
            broadcastHint = "اكتب رسالة تتبعت للكل"
            // The 5 written in this text is not taken from any value in this class. It has to
            // match the English text assigned to pinLimitReached further down by hand.
            pinLimitReached = "تقدر تثبّت 5 محادثات كحد أقصى"
            removePhoto = "بدون صورة"
            reactionsTitle = "التفاعلات"
            ok = "تمام"
            removeReaction = "إزالة"
            tabPhotosVideos = "صور وفيديو"
            tabFiles = "ملفات"
            makeAdmin = "تعيين كمشرف"
            dismissAdmin = "إزالة كمشرف"
            blockedUsers = "المحظورين"
            noBlockedUsers = "مفيش حد محظور"
            officialReadonly = "حساب رسمي · استقبال فقط"
            // broadcastAnnounce is the last assignment in this block. All 38 body vars declared in
            // the class are set here.
            broadcastAnnounce = "اكتب إعلان للكل…"
        }
        /**
         * The English table is built after AR, in declaration order. Its constructor texts match
         * AR's for appName and tagline but differ from login onwards. So EN == AR compares the
         * first two fields, fails at the third, and every phrase function on EN takes its English
         * branch.
         */
        val EN = Str(
            appName = "Quick-Chat",
            tagline = "Online And offline",
            login = "Log in",
            newAccount = "Sign up",
            emailOrUsername = "Email or username",
            password = "Password",
            forgotPassword = "Forgot password?",
            resetEmailSent = "We sent a password-reset link to your email — check your inbox (and spam)",
            errNoEmailForReset = "Enter the email on your account. If you signed up with a username and no email, contact support to reset your password",
            errResetGoogle = "This account signs in with Google — use the \"Sign in with Google\" button",
            errResetNotFound = "No account is registered with this email",
            yourName = "Your name",
            offlineYourName = "Your name",
            fmtBold = "Bold",
            fmtItalic = "Italic",
            fmtStrike = "Strike",
            fmtUnderline = "Underline",
            usernameLatin = "Username (English letters)",
            usernameHint = "People will find you by this",
            emailOptional = "Email (optional)",
            emailOptionalHint = "Leave empty to sign in with username and password",
            emailRequired = "Email (optional)",
            emailRequiredHint = "Only used to recover your password if you forget it",
            errInvalidEmail = "Enter a valid email",
            verifyEmailSent = "Account created! We sent you a verification email — open it to confirm (check spam too)",
            passwordMin = "Password (at least 6 characters)",
            createAccount = "Create account",
            orWord = "or",
            signInGoogle = "Sign in with Google",
            nearbyPrompt = "No internet? Chat with people near you over Bluetooth",
            lastStep = "One last step",
            setupSubtitle = "Pick your name and a username so friends can find you",
            letsStart = "Let's start",
            back = "Back",
            newGroup = "New group",
            myAccount = "My account",
            newChat = "New chat",
            noChatsTitle = "No chats yet",
            noChatsBody = "Tap the pencil button to find a friend by their username",
            nearbyButton = "Bluetooth chat (no internet)",
            voiceCall = "Voice call",
            videoCall = "Video call",
            groupCall = "Group call",
            you = "You",
            more = "More",
            block = "Block",
            unblock = "Unblock",
            blockedDone = "Blocked",
            unblockedDone = "Unblocked",
            report = "Report",
            leaveGroup = "Leave group",
            youBlocked = "You've blocked this person",
            image = "Image",
            playVideo = "Play video",
            saveImage = "Save image",
            saveVideo = "Save video",
            downloadAll = "Download all",
            savedToGallery = "Saved to gallery",
            saveFailed = "Couldn't save image",
            voiceNote = "Voice note",
            recording = "Recording...",
            reportWhat = "What's the problem?",
            send = "Send",
            reportThanks = "Thanks, we'll review the report",
            typeMessage = "Type a message",
            sendImage = "Send image",
            chat = "Chat",
            privacyPolicy = "Privacy policy",
            signOut = "Sign out",
            deleteAccount = "Delete account",
            deleteAccountQ = "Delete account?",
            deleteAccountBody = "Your account and data will be deleted and can't be recovered.",
            delete = "Delete",
            cancel = "Cancel",
            language = "Language",
            deleteForEveryoneQ = "Delete for everyone?",
            deleteForEveryoneBody = "The message will be removed for you and the other person.",
            attach = "Attach",
            attachPhoto = "Photo or video",
            attachFile = "File",
            attachLocation = "Location",
            attachContact = "Contact",
            locationMsg = "📍 Location",
            contactMsg = "👤 Contact",
            fileMsg = "📎 File",
            voiceMsg = "🎤 Voice message",
            openInMaps = "Open in Maps",
            openFile = "Open file",
            recordHint = "Recording... tap Send or ✕ to cancel",
            sharedMedia = "Shared media and files",
            groupInfo = "Group info",
            addMembers = "Add members",
            adminBadge = "Admin",
            removeMember = "Remove",
            add = "Add",
            rename = "Rename",
            noSharedMedia = "No photos or files shared here yet",
            typingNow = "typing...",
            muteChat = "Mute chat",
            unmuteChat = "Unmute",
            mutedDone = "Chat muted",
            unmutedDone = "Chat unmuted",
            changePhoto = "Change photo",
            changeGroupPhoto = "Change group photo",
            save = "Save",
            saved = "Saved",
            deleteChat = "Delete chat",
            deleteChatQ = "Delete this chat?",
            deleteChatBody = "This chat will be removed for you.",
            pttHint = "Tap the mic to start recording",
            silence = "Silence",
            callOngoing = "Call ongoing",
            returnToCall = "Return to call",
            audioOutput = "Audio output",
            outEarpiece = "Earpiece",
            outSpeaker = "Speaker",
            outBluetooth = "Bluetooth",
            sendLocationQ = "Send your current location?",
            dragToPickLocation = "Drag the map to pick a spot",
            gettingLocation = "Getting your location...",
            locationOff = "Location (GPS) is off — turn it on for nearby chat",
            callNearby = "Call",
            nearbyIncoming = "Offline voice call",
            nearbyOffline = "Offline call",
            replyAction = "Reply",
            forward = "Forward",
            copy = "Copy",
            usernameLabel = "Username",
            usernameCopied = "Username copied",
            edit = "Edit",
            edited = "edited",
            forwardTo = "Forward to",
            forwarded = "Forwarded",
            deleteForMe = "Delete for me",
            deleteForEveryone = "Delete for everyone",
            searchUsername = "Search by username",
            noUserFound = "No one found with that name",
            create = "Create",
            groupName = "Group name",
            nearbyTitle = "Offline chat",
            nearbyNamePrompt = "People near you will see you as:",
            start = "Start",
            nearbyInfo = "Works without internet over Bluetooth and Wi-Fi Direct, up to about 30–100 meters. The other person must have this same screen open.",
            nearbyPermNeeded = "Bluetooth and nearby-devices permission is needed for this feature.",
            givePermission = "Grant permission",
            bluetoothOff = "Bluetooth is off",
            turnOn = "Turn on",
            searchingPeople = "Looking for people around you...",
            noPeersYet = "No one yet. Have your friend open \"Offline chat\" on their phone and move closer.",
            connected = "Connected",
            nearYou = "Near you",
            chatVerb = "Chat",
            connect = "Connect",
            accept = "Accept",
            reject = "Reject",
            connectedOffline = "Connected offline",
            disconnected = "Disconnected",
            callDecline = "Decline",
            callAnswer = "Answer",
            mute = "Mute",
            speaker = "Speaker",
            camera = "Camera",
            flip = "Flip",
            hangUp = "End",
            incomingVideo = "Incoming video call",
            incomingVoice = "Incoming voice call",
            ringingStatus = "Ringing...",
            connecting = "Connecting...",
            chMessages = "Messages",
            chCalls = "Calls",
            reply = "Answer",
            errNoGoogleAccount = "No Google account on this phone",
            errUsernameTaken = "That username is taken, try another",
            errInvalidUsername = "Username must be 3–20 English letters, digits or _ .",
            errWeakPassword = "Password must be at least 6 characters",
            errEmailInUse = "An account already exists with this email",
            errWrongCredentials = "Wrong details, check your username/email and password",
            errReloginNeeded = "Sign out and back in first, then try again",
            errNoInternet = "No internet connection",
            errCantReachServer = "Can't reach the server, check your internet and try again",
            errChatNotFound = "This chat doesn't exist or you're not in it",
            errTooLarge = "File too large (max 60 MB)",
            errBadType = "This file type isn't supported",
            errNoProfile = "Complete your profile first",
            errUnauthenticated = "Please sign in again",
            errServer = "A server error occurred, try again",
            errGeneric = "Something went wrong, try again",
            markAllRead = "Mark all read",
            deleteAllChats = "Delete all",
            deleteAllChatsQ = "Delete all chats?",
            deleteAllChatsBody = "All chats will be removed for you.",
            search = "Search",
            searchHint = "Search all chats",
            noResults = "No results",
            nearbyNoNet = "Nearby devices · no internet",
            updateApp = "Update app",
            version = "Version",
            upToDate = "You're on the latest version",
            checkingUpdate = "Checking for updates...",
            allReadDone = "All marked read",
            hideMyVideo = "Hide my video",
            showMyVideo = "Show my video",
            updateAvailable = "New version available",
            updateAvailableBody = "A newer version of QuickChat is available. Update now?",
            updateNow = "Update",
            later = "Later",
            filterAll = "All",
            filterUnread = "Unread",
            filterRead = "Read",
            filterGroups = "Groups",
            filterCustom = "Favourites",
            searchChats = "Search in chats",
            customEmptyTitle = "Your favourites list is empty",
            customEmptyBody = "Long-press any chat and pick \"Add to favourites\" to see it here.",
            addToCustom = "Add to favourites",
            removeFromCustom = "Remove from favourites",
            tabChats = "Chats",
            tabCalls = "Calls",
            tabNearbyShort = "No net",
            settings = "Settings",
            appearance = "Appearance",
            wallpaper = "Home background",
            changeWallpaper = "Change wallpaper",
            darkMode = "Dark mode",
            modeSystem = "System",
            modeLight = "Light",
            modeDark = "Dark",
            invite = "Invite friends",
            inviteShareText = "Let's chat on QuickChat 💬\nDownload the app here:\nhttps://quickchat.example/app",
            changePassword = "Change password",
            newPassword = "New password",
            passwordChanged = "Password changed",
            changeEmail = "Change email",
            newEmail = "New email",
            currentEmailLabel = "Current email:",
            emailChangeHint = "We'll send a confirmation link to the new email — it only changes after you open it and confirm",
            emailChangeSent = "We sent a confirmation link to the new email — open it to finish the change",
            callsEmptyTitle = "No calls yet",
            callsEmptyBody = "Your outgoing and incoming calls will show up here.",
            downloadingUpdate = "Updating...",
            callOutgoing = "Outgoing",
            callIncoming = "Incoming",
            callMissed = "Missed",
            pinChat = "Pin chat",
            unpinChat = "Unpin chat",
        ).apply {
            // The same apply step as on AR: it assigns all 38 body vars before the instance is
            // stored in EN. These lines set the same keys in the same order as AR's block.
            numberCopied = "Number copied"
            copyNumber = "Copy number"
            pinMessage = "Pin message"
            unpinMessage = "Unpin message"
            pinnedMessage = "Pinned message"
            viewOnce = "View once"
            // viewOnceOpened is just "Opened" here, so it depends on the view-once context around
            // it for its meaning.
            viewOnceOpened = "Opened"
            viewOnceTap = "Tap to view once"
            messageFont = "Message font"
            appFont = "App font"
            about = "About"
            aboutHint = "Write something about you"
            notifTone = "Notification tone"
            notifToneDefault = "Default tone"
            clearCallLog = "Clear call log"
            clearCallLogQ = "Clear call log?"
            clearCallLogBody = "This clears the call log for you only — your chats are not deleted."
            callLogCleared = "Call log cleared"
            select = "Select"
            selectAll = "Select all"
            // markReadShort and markUnreadShort hold the same words as filterRead and filterUnread
            // in this table, but they are assigned separately.
            markReadShort = "Read"
            markUnreadShort = "Unread"
            // broadcastShort and broadcastTitle differ in English ("Broadcast" and "Group
            // message"), while AR gives both the same text.
            broadcastShort = "Broadcast"
            broadcastTitle = "Group message"
            broadcastHint = "Message sent to everyone"
            // The limit is written as 5 here, the same number as in the Arabic pinLimitReached.
            // The two texts have to be changed together.
            pinLimitReached = "You can pin up to 5 chats"
            removePhoto = "No photo"
            reactionsTitle = "Reactions"
            // ok and removeReaction are short button texts. removeReaction equals removeMember's
            // English value, but the two are assigned independently.
            ok = "OK"
            removeReaction = "Remove"
            // tabPhotosVideos is shortened to "Media" in English, while the Arabic text keeps both
            // words.
            tabPhotosVideos = "Media"
            tabFiles = "Files"
            makeAdmin = "Make admin"
            dismissAdmin = "Dismiss as admin"
            blockedUsers = "Blocked users"
            noBlockedUsers = "No blocked users"
            officialReadonly = "Official account · receive only"
            // This closes the English apply block, which sets the same 38 body vars as the Arabic
            // block, so neither table leaves any of them blank.
            broadcastAnnounce = "Write an announcement…"
        }
    }
}
