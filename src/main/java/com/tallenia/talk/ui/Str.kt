package com.tallenia.talk.ui

// User-facing texts of the app, plus the two preset instances exposed by the companion.
class Str
{
    // ───────────────────── Auth ─────────────────────
    var appName: String = ""
    var tagline: String = ""
    var login: String = ""
    var newAccount: String = ""
    var emailOrUsername: String = ""
    var password: String = ""
    var forgotPassword: String = ""
    var resetEmailSent: String = ""
    var errNoEmailForReset: String = ""
    var errResetGoogle: String = ""
    var errResetNotFound: String = ""

    // ─────────────────── Setup ────────────────────
    var yourName: String = ""
    var offlineYourName: String = ""
    var fmtBold: String = ""
    var fmtItalic: String = ""
    var fmtStrike: String = ""
    var fmtUnderline: String = ""
    var usernameLatin: String = ""
    var usernameHint: String = ""
    var emailOptional: String = ""
    var emailOptionalHint: String = ""
    var emailRequired: String = ""
    var emailRequiredHint: String = ""
    var errInvalidEmail: String = ""
    var verifyEmailSent: String = ""
    var passwordMin: String = ""
    var createAccount: String = ""
    var orWord: String = ""
    var signInGoogle: String = ""
    var nearbyPrompt: String = ""
    var lastStep: String = ""
    var setupSubtitle: String = ""
    var letsStart: String = ""
    var back: String = ""

    // ─────────────────── Chats list ───────────────────
    var newGroup: String = ""
    var myAccount: String = ""
    var newChat: String = ""
    var noChatsTitle: String = ""
    var noChatsBody: String = ""
    var nearbyButton: String = ""

    // ─────────────────── Conversation ───────────────────
    var voiceCall: String = ""
    var videoCall: String = ""
    var groupCall: String = ""
    var you: String = ""
    var more: String = ""
    var block: String = ""
    var unblock: String = ""
    var blockedDone: String = ""
    var unblockedDone: String = ""
    var report: String = ""
    var leaveGroup: String = ""
    var youBlocked: String = ""
    var image: String = ""
    var playVideo: String = ""
    var saveImage: String = ""
    var saveVideo: String = ""
    var downloadAll: String = ""
    var savedToGallery: String = ""
    var saveFailed: String = ""
    var voiceNote: String = ""
    var recording: String = ""
    var reportWhat: String = ""
    var send: String = ""
    var reportThanks: String = ""
    var typeMessage: String = ""
    var sendImage: String = ""

    // ─────────────────────── Default chat name ───────────────────────
    var chat: String = ""

    // ───────────────────────── Drawer ───────────────────────────
    var privacyPolicy: String = ""
    var signOut: String = ""
    var deleteAccount: String = ""
    var deleteAccountQ: String = ""
    var deleteAccountBody: String = ""
    var delete: String = ""
    var cancel: String = ""
    var language: String = ""

    // ─────────── Delete for everyone ────────────
    var deleteForEveryoneQ: String = ""
    var deleteForEveryoneBody: String = ""

    // ─────────── Attachments ───────────
    var attach: String = ""
    var attachPhoto: String = ""
    var attachFile: String = ""
    var attachLocation: String = ""
    var attachContact: String = ""
    var locationMsg: String = ""
    var contactMsg: String = ""
    var fileMsg: String = ""
    var voiceMsg: String = ""
    var openInMaps: String = ""
    var openFile: String = ""
    var recordHint: String = ""

    // ────────────────── Shared media & group info ──────────────────
    var sharedMedia: String = ""
    var groupInfo: String = ""
    var addMembers: String = ""
    var adminBadge: String = ""
    var removeMember: String = ""
    var add: String = ""
    var rename: String = ""
    var noSharedMedia: String = ""

    // ─────────────────────── Typing ───────────────────────
    var typingNow: String = ""

    // ─────────────────────── Mute ───────────────────────
    var muteChat: String = ""
    var unmuteChat: String = ""
    var mutedDone: String = ""
    var unmutedDone: String = ""

    // ────────────────────── Photo picking ──────────────────────
    var changePhoto: String = ""
    var changeGroupPhoto: String = ""
    var save: String = ""
    var saved: String = ""

    // ──────────────────── Delete whole chat ────────────────────
    var deleteChat: String = ""
    var deleteChatQ: String = ""
    var deleteChatBody: String = ""

    // ────────────────────────── PTT ──────────────────────────
    var pttHint: String = ""

    var silence: String = ""

    // ───────────────────── Call banner ─────────────────────
    var callOngoing: String = ""
    var returnToCall: String = ""

    // ───────────────────────── Audio output ─────────────────────────
    var audioOutput: String = ""
    var outEarpiece: String = ""
    var outSpeaker: String = ""
    var outBluetooth: String = ""

    // ───────────────────── Share a location ─────────────────────
    var sendLocationQ: String = ""
    var dragToPickLocation: String = ""
    var gettingLocation: String = ""
    var locationOff: String = ""

    // ───────────────────── Nearby / Bluetooth ─────────────────────
    var callNearby: String = ""
    var nearbyIncoming: String = ""
    var nearbyOffline: String = ""

    // ───────────────── Message actions (long-press) ─────────────────
    var replyAction: String = ""
    var forward: String = ""
    var copy: String = ""
    var usernameLabel: String = ""
    var usernameCopied: String = ""
    var edit: String = ""
    var edited: String = ""
    var forwardTo: String = ""
    var forwarded: String = ""
    var deleteForMe: String = ""
    var deleteForEveryone: String = ""
    var searchUsername: String = ""
    var noUserFound: String = ""
    var create: String = ""
    var groupName: String = ""

    // ─────────────── Nearby screen ───────────────
    var nearbyTitle: String = ""
    var nearbyNamePrompt: String = ""
    var start: String = ""
    var nearbyInfo: String = ""
    var nearbyPermNeeded: String = ""
    var givePermission: String = ""
    var bluetoothOff: String = ""
    var turnOn: String = ""
    var searchingPeople: String = ""
    var noPeersYet: String = ""
    var connected: String = ""
    var nearYou: String = ""
    var chatVerb: String = ""
    var connect: String = ""
    var accept: String = ""
    var reject: String = ""
    var connectedOffline: String = ""
    var disconnected: String = ""

    // ─────────────── Call screen ───────────────
    var callDecline: String = ""
    var callAnswer: String = ""
    var mute: String = ""
    var speaker: String = ""
    var camera: String = ""
    var flip: String = ""
    var hangUp: String = ""
    var incomingVideo: String = ""
    var incomingVoice: String = ""
    var ringingStatus: String = ""
    var connecting: String = ""

    // ──────────────── Notification channels ────────────────
    var chMessages: String = ""
    var chCalls: String = ""

    var reply: String = ""

    // ──────────────── Auth — error messages ────────────────
    var errNoGoogleAccount: String = ""
    var errUsernameTaken: String = ""
    var errInvalidUsername: String = ""
    var errWeakPassword: String = ""
    var errEmailInUse: String = ""
    var errWrongCredentials: String = ""
    var errReloginNeeded: String = ""
    var errNoInternet: String = ""

    // ──────────────── Home / Chat screens — errors ────────────────
    var errCantReachServer: String = ""
    var errChatNotFound: String = ""
    var errTooLarge: String = ""
    var errBadType: String = ""
    var errNoProfile: String = ""
    var errUnauthenticated: String = ""

    // ──────────────── Generic fallbacks ────────────────
    var errServer: String = ""
    var errGeneric: String = ""
    var markAllRead: String = ""
    var deleteAllChats: String = ""
    var deleteAllChatsQ: String = ""
    var deleteAllChatsBody: String = ""
    var search: String = ""
    var searchHint: String = ""
    var noResults: String = ""

    var nearbyNoNet: String = ""
    var updateApp: String = ""
    var version: String = ""
    var upToDate: String = ""
    var checkingUpdate: String = ""
    var allReadDone: String = ""
    var hideMyVideo: String = ""
    var showMyVideo: String = ""
    var updateAvailable: String = ""
    var updateAvailableBody: String = ""
    var updateNow: String = ""
    var later: String = ""
    var filterAll: String = ""
    var filterUnread: String = ""
    var filterRead: String = ""
    var filterGroups: String = ""
    var filterCustom: String = ""
    var searchChats: String = ""
    var customEmptyTitle: String = ""
    var customEmptyBody: String = ""
    var addToCustom: String = ""
    var removeFromCustom: String = ""
    var tabChats: String = ""
    var tabCalls: String = ""
    var tabNearbyShort: String = ""
    var settings: String = ""
    var appearance: String = ""
    var wallpaper: String = ""
    var changeWallpaper: String = ""
    var darkMode: String = ""
    var modeSystem: String = ""
    var modeLight: String = ""
    var modeDark: String = ""
    var invite: String = ""
    var inviteShareText: String = ""
    var changePassword: String = ""
    var newPassword: String = ""
    var passwordChanged: String = ""
    var changeEmail: String = ""
    var newEmail: String = ""
    var currentEmailLabel: String = ""
    var emailChangeHint: String = ""
    var emailChangeSent: String = ""
    var callsEmptyTitle: String = ""
    var callsEmptyBody: String = ""
    var downloadingUpdate: String = ""
    var callOutgoing: String = ""
    var callIncoming: String = ""
    var callMissed: String = ""
    var pinChat: String = ""
    var unpinChat: String = ""
    var numberCopied: String = ""
    var copyNumber: String = ""
    var pinMessage: String = ""
    var unpinMessage: String = ""
    var pinnedMessage: String = ""
    var viewOnce: String = ""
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
    var reactionsTitle: String = ""
    var ok: String = ""
    var removeReaction: String = ""
    var tabPhotosVideos: String = ""
    var tabFiles: String = ""
    var makeAdmin: String = ""
    var dismissAdmin: String = ""
    var blockedUsers: String = ""
    var noBlockedUsers: String = ""
    var officialReadonly: String = ""
    var broadcastAnnounce: String = ""

    // Both presets are built once, when the companion is first touched, and every caller then
    // shares those same two objects for the life of the process.
    companion object
    {
        // The val fixes only which object AR refers to. Its fields stay writable, so assigning
        // Str.AR.send, for example, changes that text for every screen that reads Str.AR
        // afterwards.
        val AR: Str = Str()
        // EN starts out identical to AR, with every field at its declared default. Those defaults
        // are non-null Strings, so readers need no null check. The two presets differ only by what
        // is later assigned to each one.
        val EN: Str = Str()
    }
}
