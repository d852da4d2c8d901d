/*
 * Zero-argument callback that passes its fixed user to onPick on every call.
 */
package com.tallenia.talk.ui

import com.tallenia.talk.data.AppUser

private class UserPickAction(
    private val onPick: (AppUser) -> Unit,
    private val u: AppUser,
) : () -> Unit {
    override fun invoke() {
        onPick(u)
    }
}
