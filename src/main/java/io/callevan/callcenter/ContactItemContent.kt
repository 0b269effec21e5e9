/*
 * Draws one contact row of a lazy list: the index picks a contact, its phone decides the subtitle,
 * action label and icon, and a ListCard shows them, with a click handler remembered per onCall and
 * contact.
 */
package io.callevan.callcenter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector

/** A [LazyColumn] item for a single contact entry. */
internal class ContactItemContent(private val items: List<ContactItem>, private val onCall: Function2<String, String, Unit>) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = flags
        // Bits 2, 4 and 8 hold the scope's change state; if the caller left them zero, the
        // composer is asked and 4 (changed) or 2 (unchanged) is recorded, and the index check
        // below does the same with 32 or 16.
        if ((flags and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((flags and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when dirty masked by 147 equals 146 and the composer is skipping: bit 0 must
        // be clear and bits 2, 16 and 128 set.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // Throws IndexOutOfBoundsException when index is outside items.
        val item = items[index]
        composer.startReplaceGroup(775380870)
        // Blank means empty or whitespace only, so a phone of "  " gives subtitle "No phone",
        // empty action text and a null icon.
        val subtitle = if (item.phone.isBlank()) "No phone" else item.phone
        val actionText = if (item.phone.isBlank()) "" else "Call"
        val actionIcon: ImageVector? = if (item.phone.isBlank()) null else Icons.Default.Call
        // Remember the click handler keyed on the callback and the contact
        composer.startReplaceGroup(-1083356531)
        val invalid = composer.changed(onCall) or composer.changed(item)
        var onAction = composer.rememberedValue()
        // Composer.Empty marks a slot never filled, so the first composition always builds the
        // handler.
        if (invalid || onAction === Composer.Empty) {
            onAction = ContactsScreenCallAction(onCall, item)
            composer.updateRememberedValue(onAction)
        }
        composer.endReplaceGroup()
        ListCard(
            title = item.name,
            subtitle = subtitle,
            actionText = actionText,
            actionIcon = actionIcon,
            onAction = onAction as () -> Unit
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
