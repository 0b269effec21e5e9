/*
 * Shows a list card's action label as plain text inside a row.
 */
package io.callevan.callcenter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ListCardActionText(private val actionText: String) : @Composable (RowScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: RowScope, composer: Composer, flags: Int) {
        // Masked with 81, flags must equal 16: bit 4 set, bits 0 and 6 clear; flags 16 can skip,
        // while 17 or 80 mask to themselves and always redraw.
        if ((flags and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1314631336, flags, -1, "io.callevan.callcenter.ListCard.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1216)")
        }
        Text(text = actionText)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

}
