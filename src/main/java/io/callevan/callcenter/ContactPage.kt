/*
 * One page of contacts plus a flag telling whether more pages follow.
 */
package io.callevan.callcenter

data class ContactPage(
    val contacts: List<ContactItem>,
    val hasMore: Boolean,
)
