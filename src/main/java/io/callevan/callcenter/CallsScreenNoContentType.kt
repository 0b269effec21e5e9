/*
 * Content-type function that ignores its item and returns null for every item.
 */
package io.callevan.callcenter

internal object CallsScreenNoContentType : ((Any?) -> Any?) {

    override fun invoke(item: Any?): Any? = null
}
