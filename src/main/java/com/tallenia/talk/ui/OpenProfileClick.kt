package com.tallenia.talk.ui

/**
 * When me is null, uid != me always holds, so every profile opens.
 */
internal class OpenProfileClick(
    private val uid: String,
    private val me: String?,
    private val onOpenProfile: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The own profile is not opened
        if (uid != me) {
            onOpenProfile(uid)
        }
    }
}
