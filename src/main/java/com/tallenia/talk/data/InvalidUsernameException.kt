/*
 * Exception type with the fixed message "invalid username" and no other data.
 */
package com.tallenia.talk.data

class InvalidUsernameException : Exception("invalid username")
