package com.tallenia.talk.ui

/**
 * A click callback that asks onSetAdmin to flip uid's admin flag; for example, isAdm true sends
 * false.
 */
internal class SetAdminClick(
    private val onSetAdmin: (String, Boolean) -> Unit,
    private val uid: String,
    private val isAdm: Boolean
) : () -> Unit {
    override fun invoke() {
        val newAdmin = !isAdm
        onSetAdmin(uid, newAdmin)
    }
}
