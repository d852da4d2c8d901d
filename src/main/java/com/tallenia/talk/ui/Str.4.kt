package com.tallenia.talk.ui

/**
 * Each property holds a user-facing text value for the UI.
 */
data class Str(
    var voiceMsg: String = "", var openInMaps: String = "", var openFile: String = "", var recordHint: String = "",
    var sharedMedia: String = "", var groupInfo: String = "", var addMembers: String = "", var adminBadge: String = "",
    var removeMember: String = "", var add: String = "", var rename: String = "", var noSharedMedia: String = "",
    var typingNow: String = "", var muteChat: String = "", var unmuteChat: String = "", var mutedDone: String = "",
    var unmutedDone: String = "", var changePhoto: String = "", var changeGroupPhoto: String = "", var save: String = "",
    var saved: String = "", var deleteChat: String = "", var deleteChatQ: String = "", var deleteChatBody: String = "",
    var pttHint: String = "", var silence: String = "", var callOngoing: String = "", var returnToCall: String = "",
    var audioOutput: String = "", var outEarpiece: String = "", var outSpeaker: String = "", var outBluetooth: String = "",
    var sendLocationQ: String = "", var dragToPickLocation: String = "", var gettingLocation: String = "", var locationOff: String = "",
    var callNearby: String = "", var nearbyIncoming: String = "", var nearbyOffline: String = "",
    var replyAction: String = "", var forward: String = "", var copy: String = "", var usernameLabel: String = "",
    var usernameCopied: String = "", var edit: String = "", var edited: String = "", var forwardTo: String = "",
    var forwarded: String = "", var deleteForMe: String = "", var deleteForEveryone: String = "",
    // search by username
    var searchUsername: String = "", var noUserFound: String = "",
    var create: String = "", var groupName: String = "", var nearbyTitle: String = "", var nearbyNamePrompt: String = "",
    var start: String = "", var nearbyInfo: String = "", var nearbyPermNeeded: String = "", var givePermission: String = "",
    var bluetoothOff: String = "", var turnOn: String = "", var searchingPeople: String = "", var noPeersYet: String = "",
    var connected: String = "", var nearYou: String = "", var chatVerb: String = "", var connect: String = "",
    var accept: String = "", var reject: String = "", var connectedOffline: String = "", var disconnected: String = "",
    var callDecline: String = "", var callAnswer: String = "", var mute: String = "", var speaker: String = "",
    var camera: String = "", var flip: String = "", var hangUp: String = "", var incomingVideo: String = "",
    var incomingVoice: String = "", var ringingStatus: String = "", var connecting: String = "", var chMessages: String = "",
    var chCalls: String = "", var reply: String = ""
)
