/*
 * Checks how I18n picks its language from the stored "lang" preference when it starts: "en" gives
 * English with left-to-right layout, and any other value gives Arabic with right-to-left layout.
 */
package com.tallenia.talk.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    private fun start(stored: String?): Context {
        val ctx = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so I18n.init reads the new value. Passing null to
        // putString removes the key.
        ctx.getSharedPreferences("quickchat", Context.MODE_PRIVATE).edit().putString("lang", stored).commit()
        I18n.init(ctx)
        return ctx
    }

    @Test
    fun storedEnglishGivesEnglishAnythingElseArabicRightToLeft() {
        start("en")
        assertEquals(Str.EN, I18n.current)
        assertEquals("Log in", I18n.current.login)
        assertEquals("Reactions", I18n.current.reactionsTitle)   // a key past the constructor's 245
        assertFalse(I18n.isRtl)

        start("fr")
        assertEquals(Str.AR, I18n.current)
        assertEquals("دخول", I18n.current.login)
        assertTrue(I18n.isRtl)
    }
}
