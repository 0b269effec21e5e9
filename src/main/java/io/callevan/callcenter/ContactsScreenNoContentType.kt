/*
 * Content-type function that maps every lazy list item to null.
 */
package io.callevan.callcenter

internal object ContactsScreenNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
