/*
 * Draws the load-more row of a lazy list as a full-width button with 8 dp of vertical padding and
 * a "Load more" label. Each click runs the held onLoadMore callback, so the caller decides what
 * loading more means.
 */
package io.callevan.callcenter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compose item content for the load-more row.
 */
internal class LoadMoreButtonItem(private val onLoadMore: () -> Unit) : @Composable (LazyItemScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, composer: Composer, flags: Int) {
        // Like the other skip checks, flags masked with 81 must be exactly 16 and the composer
        // skipping; otherwise the button is rebuilt.
        if ((flags and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace is recording, and this start is matched by
        // the guarded end after the button.
        if (isTraceInProgress()) {
            traceEventStart(1466611195, flags, -1, "io.callevan.callcenter.ContactsScreen.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1082)")
        }
        Button(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        ) { Text("Load more") }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
