package com.tallenia.talk.ui

/**
 * 기본 `contentType` 람다. 모든 항목에 대해 `null`을 반환한다.
 */
internal object AddMembersDefaultKey : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
