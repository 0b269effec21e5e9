/*
 * Clears the shared update state when invoked, so anything reading availableUpdate no longer sees
 * a pending release.
 */
package io.callevan.callcenter

import androidx.compose.runtime.MutableState
import io.callevan.callcenter.update.AppRelease

internal class CallcenterAppDismissAction(
    private val availableUpdate: MutableState<AppRelease?>
) : (() -> Unit) {

    override fun invoke() {
        availableUpdate.value = null
    }
}
