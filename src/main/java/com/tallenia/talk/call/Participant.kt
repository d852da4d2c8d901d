package com.tallenia.talk.call

/** A call participant, keyed by uid. */
data class Participant(val uid: String, val name: String)
