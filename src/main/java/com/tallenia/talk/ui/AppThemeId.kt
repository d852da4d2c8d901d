package com.tallenia.talk.ui

import androidx.compose.ui.graphics.Color

/**
 * Constant names are stored and synced as strings and read back with valueOf, so renaming one
 * makes saved choices fall back to TEAL.
 */
enum class AppThemeId(val accentLight: Color, val accentDark: Color) {
    // accentLight = strong enough for light backgrounds, accentDark = lighter for dark backgrounds
    BLUE(Color(0xFF2E9BE6), Color(0xFF63B8F2)),
    GREEN(Color(0xFF1FA855), Color(0xFF49C97E)),
    PURPLE(Color(0xFF7C4DFF), Color(0xFF9E7BFF)),
    PINK(Color(0xFFFF5A7A), Color(0xFFFF8098)),
    AMBER(Color(0xFFEF9A1E), Color(0xFFF7BB52)),
    TEAL(Color(0xFF12A79D), Color(0xFF4FC9C0)),
}
