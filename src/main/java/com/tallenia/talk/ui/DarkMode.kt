package com.tallenia.talk.ui

/**
 * The dark-mode preference. SYSTEM follows the system appearance.
 */
enum class DarkMode { SYSTEM, LIGHT, DARK }
