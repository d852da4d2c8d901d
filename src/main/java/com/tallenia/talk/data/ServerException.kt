package com.tallenia.talk.data

/** Исключение с кодом ошибки сервера. */
class ServerException(val code: String) : Exception(code)
