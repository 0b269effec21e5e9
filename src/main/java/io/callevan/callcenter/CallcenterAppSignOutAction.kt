/*
 * Turns the sign-out inputs into a no-argument callback that runs CallcenterAppSignOut in a
 * coroutine on the given scope.
 */
package io.callevan.callcenter

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CallcenterAppSignOutAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val statusText: MutableState<String>,
    private val session: MutableState<String>,
    private val availability: MutableState<Availability>,
    private val snackbarHostState: SnackbarHostState
) : (() -> Unit) {

    override fun invoke() {
        // Launching lets a plain click handler start the suspending sign-out; invoke returns
        // before sign-out finishes, and each call starts another coroutine.
        scope.launch {
            CallcenterAppSignOut(context, statusText, session, availability, scope, snackbarHostState)
        }
    }
}
