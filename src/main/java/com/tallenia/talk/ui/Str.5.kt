package com.tallenia.talk.ui

/**
 * Holds user-facing text for one Lang. Every field is a mutable var that starts as an empty
 * string, and this class assigns no text itself, so any wording must be written into the instance
 * after construction.
 */
@Suppress("PropertyName")
class Str(val lang: Lang) {

    /**
     * Error-message texts, kept as a separate group from the labels below.
     */
    var errNoGoogleAccount = ""
    var errUsernameTaken = ""
    var errInvalidUsername = ""
    var errWeakPassword = ""
    var errEmailInUse = ""
    var errWrongCredentials = ""
    var errReloginNeeded = ""
    var errNoInternet = ""
    var errCantReachServer = ""
    var errChatNotFound = ""
    var errTooLarge = ""
    var errBadType = ""
    var errNoProfile = ""
    var errUnauthenticated = ""
    var errServer = ""
    var errGeneric = ""

    /**
     * Labels, prompts and other interface text; several come in pairs, such as a title with its
     * body text.
     */
    var markAllRead = ""
    var deleteAllChats = ""
    var deleteAllChatsQ = ""
    var deleteAllChatsBody = ""
    var search = ""
    var searchHint = ""
    var noResults = ""
    var nearbyNoNet = ""
    var updateApp = ""
    var version = ""
    var upToDate = ""
    var checkingUpdate = ""
    var allReadDone = ""
    var hideMyVideo = ""
    var showMyVideo = ""
    var updateAvailable = ""
    var updateAvailableBody = ""
    var updateNow = ""
    var later = ""
    var filterAll = ""
    var filterUnread = ""
    var filterRead = ""
    var filterGroups = ""
    var filterCustom = ""
    var searchChats = ""
    var customEmptyTitle = ""
    var customEmptyBody = ""
    var addToCustom = ""
    var removeFromCustom = ""
    var tabChats = ""
    var tabCalls = ""
    var tabNearbyShort = ""
    var settings = ""
    var appearance = ""
    var wallpaper = ""
    var changeWallpaper = ""
    var darkMode = ""
    var modeSystem = ""
    var modeLight = ""
    var modeDark = ""
    var invite = ""
    var inviteShareText = ""
    var changePassword = ""
    var newPassword = ""
    var passwordChanged = ""
    var changeEmail = ""
    var newEmail = ""
    var currentEmailLabel = ""
    var emailChangeHint = ""
    var emailChangeSent = ""
    var callsEmptyTitle = ""
    var callsEmptyBody = ""
    var downloadingUpdate = ""
    var callOutgoing = ""
    var callIncoming = ""
    var callMissed = ""
    var pinChat = ""
    var unpinChat = ""
    var numberCopied = ""
    var copyNumber = ""
    var pinMessage = ""
    var unpinMessage = ""
    var pinnedMessage = ""
    var viewOnce = ""

}
