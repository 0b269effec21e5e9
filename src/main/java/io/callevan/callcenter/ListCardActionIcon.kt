/*
 * Draws a list card's action icon, tinted with the theme's primary color, with the action text as
 * its content description for accessibility services.
 */
package io.callevan.callcenter

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector

internal class ListCardActionIcon(private val actionIcon: ImageVector, private val actionText: String) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, flags: Int) {
        // Masked with 11, flags must equal 2: bit 1 set, bits 0 and 3 clear; flags 2 can skip
        // while the composer is skipping, but flags 3 masks to 3 and redraws.
        if ((flags and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1881887329, flags, -1, "io.callevan.callcenter.ListCard.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1212)")
        }
        Icon(
            imageVector = actionIcon,
            contentDescription = actionText,
            tint = MaterialTheme.colorScheme.primary
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
