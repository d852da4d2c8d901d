/*
 * Declares an exception type whose message is always "username taken" and which carries no cause.
 */
package com.tallenia.talk.data

class UsernameTakenException : Exception("username taken")
