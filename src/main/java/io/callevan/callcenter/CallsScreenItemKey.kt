/*
 * Adapts an item-based key function to the index-based form by looking up items[index].
 */
package io.callevan.callcenter

internal class CallsScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : ((Int) -> Any) {

    override fun invoke(index: Int): Any = key(items[index])
}
