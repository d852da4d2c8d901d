/*
 * Holds a user's profile; the bio defaults to null, and the official and admin flags default to
 * false.
 */
package com.tallenia.talk.data

data class AppUser(
    val uid: String,
    val name: String,
    val username: String,
    val photoUrl: String?,
    /** User bio. */
    val about: String? = null,
    val official: Boolean = false,
    val admin: Boolean = false,
)
