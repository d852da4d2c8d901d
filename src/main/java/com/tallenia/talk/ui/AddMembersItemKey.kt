package com.tallenia.talk.ui

/**
 * 사용자가 지정한 `key` 팩토리를 감싸는 람다.
 * 위치에 해당하는 항목을 꺼내 팩토리에 넘긴다.
 */
internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    /**
     * The index must lie within items; the factory receives the pair itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
