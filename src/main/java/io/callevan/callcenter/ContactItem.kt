/*
 * Holds one contact's id, display name and phone number as plain strings.
 */
package io.callevan.callcenter

data class ContactItem(
    val id: String,
    val name: String,
    val phone: String,
)
