/*
 * Renders one call-history row. It picks a title, builds a subtitle, creates a remembered
 * call-back action and passes them to ListCard.
 */
package io.callevan.callcenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

internal class CallsScreenItemContent(
    private val items: List<CallHistoryItem>,
    private val onCall: (String, String) -> Unit,
    private val contactNames: Map<String, String>
) : (@Composable (LazyItemScope, Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val call = items[index]
        // The title falls back from the stored name, to a contact matched by normalized phone, to
        // the placeholder that CallsScreenCallAction drops. For example, a blank name and no match
        // give "Unknown contact".
        val contactName =
            call.name
                .ifBlank {
                    contactNames[call.phone.normalizePhone()].orEmpty()
                }
                .ifBlank { "Unknown contact" }

        // Only the first character is title-cased, so "incoming" becomes "Incoming".
        val direction =
            call.direction.replaceFirstChar {
                if (it.isLowerCase()) {
                    it.titlecase(Locale.ENGLISH)
                } else {
                    it.toString()
                }
            }

        // Blank parts are removed before joining. For example, direction "outgoing", phone "+123"
        // and a blank status give "Outgoing - +123".
        val subtitle =
            listOf(
                direction.ifBlank { "Call" },
                call.phone,
                call.status
            )
                .filter { it.isNotBlank() }
                .joinToString(" - ")
                .ifBlank { "No call history" }

        // Keeps the same action instance across recompositions until onCall, call or contactName
        // changes.
        val onAction = remember(onCall, call, contactName) {
            CallsScreenCallAction(onCall, call, contactName)
        }

        // The "Call back" text and icon are shown only for phone numbers that start with "+".
        ListCard(
            title = contactName,
            subtitle = subtitle,
            actionText = if (call.phone.startsWith("+")) "Call back" else "",
            dateText = call.createdAt.formatCallDateTime(),
            actionIcon = if (call.phone.startsWith("+")) Icons.Default.Call else null,
            onAction = onAction
        )
    }
}
