/*
 * Turns a per-item content-type function into one looked up by index.
 */
package io.callevan.callcenter

internal class ItemContentTypeAt(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
