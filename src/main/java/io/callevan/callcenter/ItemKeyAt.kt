/*
 * Turns a per-item key function into one looked up by index.
 */
package io.callevan.callcenter

internal class ItemKeyAt(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
