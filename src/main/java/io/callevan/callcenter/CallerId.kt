/*
 * Value holder pairing a caller ID's sid, number and friendly name.
 */
package io.callevan.callcenter

data class CallerId(
    val sid: String,
    val phoneNumber: String,
    val friendlyName: String,
)
