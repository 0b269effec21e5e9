package io.callevan.callcenter

internal class CallsScreenCallAction(
    private val onCall: (String, String) -> Unit,
    private val call: CallHistoryItem,
    private val contactName: String
) : (() -> Unit) {

    override fun invoke() {
        // The placeholder title is not a real name, so no name is passed on.
        val name = contactName.takeIf { it != "Unknown contact" }

        // A missing name becomes an empty string because onCall takes non-null names.
        onCall(call.phone, name ?: "")
    }
}
