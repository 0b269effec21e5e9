/*
 * Bundles one release with the UI state it touches into a no-argument callback, so a button can
 * start that update's download.
 */
package io.callevan.callcenter

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.callevan.callcenter.update.AppRelease
import kotlinx.coroutines.CoroutineScope

internal class CallcenterAppDownloadAction(
    private val release: AppRelease,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val availableUpdate: MutableState<AppRelease?>,
    private val statusText: MutableState<String>
) : (() -> Unit) {

    /**
     * All the work is done by callcenterAppDownloadUpdate; the release is fixed when this action
     * is built, not when it is invoked.
     */
    override fun invoke() {
        callcenterAppDownloadUpdate(
            context = context,
            scope = scope,
            snackbarHostState = snackbarHostState,
            availableUpdate = availableUpdate,
            statusText = statusText,
            release = release
        )
    }
}
