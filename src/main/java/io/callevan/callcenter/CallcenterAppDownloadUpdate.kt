package io.callevan.callcenter

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import io.callevan.callcenter.update.AppRelease
import io.callevan.callcenter.update.AppUpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Downloads the offered release, showing progress in the status text, and installs it once verified. */
internal fun callcenterAppDownloadUpdate(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    availableUpdate: MutableState<AppRelease?>,
    statusText: MutableState<String>,
    release: AppRelease,
) {
    scope.launch {
        statusText.value = "Downloading ${release.versionName}..."
        try {
            val file = AppUpdateManager.download(context, release) { percent ->
                statusText.value = "Downloading ${release.versionName}: $percent%"
            }
            availableUpdate.value = null
            statusText.value = "Installing ${release.versionName}"
            AppUpdateManager.install(context, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            statusText.value = "Update failed"
            snackbarHostState.showSnackbar(userFacingError(e.message, "Unable to download the update"))
        }
    }
}
