/*
 * Bundles an access token, a map of string parameters and bitrixCallId as one value.
 */
package io.callevan.callcenter

data class OutgoingCallConfig(
    val accessToken: String,
    val params: Map<String, String>,
    val bitrixCallId: String,
)
