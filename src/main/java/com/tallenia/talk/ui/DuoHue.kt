package com.tallenia.talk.ui

// The tints of the call controls, one per role.
enum class DuoHue { CAMERA, VIDEO, VOICE }
