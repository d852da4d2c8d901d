package com.tallenia.talk.ui

/** Message delivery/read tick states. */
enum class TickState { NONE, SENT, DELIVERED, READ }
