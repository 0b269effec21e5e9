/*
 * One call history record; createdAt defaults to current epoch milliseconds when omitted.
 */
package io.callevan.callcenter

data class CallHistoryItem(
    val bitrixCallId: String,
    val direction: String,
    val phone: String,
    val status: String,
    val createdAt: Long = System.currentTimeMillis(),
    val name: String = "",
)
