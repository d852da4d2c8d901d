package com.tallenia.talk.ui

import androidx.compose.ui.text.font.FontFamily

/** Вариант шрифта переписки: ключ, подпись и семейство шрифта. */

class MsgFont(val key: String, val label: String, val family: FontFamily?)
