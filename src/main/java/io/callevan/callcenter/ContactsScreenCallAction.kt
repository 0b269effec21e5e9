/*
 * Passes the contact's phone and name straight to onCall, with no placeholder check.
 */
package io.callevan.callcenter

internal class ContactsScreenCallAction(
    private val onCall: (String, String) -> Unit,
    private val contact: ContactItem
) : (() -> Unit) {

    override fun invoke() {
        onCall(contact.phone, contact.name)
    }
}
