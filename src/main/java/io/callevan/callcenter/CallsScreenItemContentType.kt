/*
 * Adapts an item-based content-type function to the index-based form by looking up items[index].
 */
package io.callevan.callcenter

internal class CallsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
