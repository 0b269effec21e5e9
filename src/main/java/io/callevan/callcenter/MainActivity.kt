/*
 * Hosts the Compose UI and serves it three activity-driven services: pair tokens read from launch
 * and new intents, QR scanning whose result lands in observable state, and a staged grant check
 * before going online. That check runs as a chain. requestIncomingCallAccess stores one callback
 * and asks for missing runtime permissions. continueIncomingCallAccessRequest then verifies them
 * and, on Android 14+, may send the user to the full-screen intent settings. Every exit goes
 * through completeIncomingCallAccessRequest, which clears the stored callback before calling it,
 * so each request is answered at most once.
 */
package io.callevan.callcenter

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.callevan.callcenter.ui.CallcenterTheme
import io.callevan.callcenter.update.AppUpdateManager

class MainActivity : ComponentActivity() {
    /**
     * Holds the single pending caller of requestIncomingCallAccess, and null means no request is
     * in progress. A second request before the first completes replaces it, and the first callback
     * is then never answered.
     */
    private var incomingCallAccessCallback: ((Boolean, String?) -> Unit)? = null
    private val callPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The grant map is ignored here, because continueIncomingCallAccessRequest re-reads each
        // permission itself.
        continueIncomingCallAccessRequest()
    }
    private val fullScreenIntentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The settings screen gives no useful result code, so the grant is checked again on
        // return.
        val allowed = canUseFullScreenIntent()
        completeIncomingCallAccessRequest(
            allowed = allowed,
            message = if (allowed) "" else "Allow full-screen call notifications to go online",
        )
    }

    internal val initialPairToken = mutableStateOf("")
    internal val scannedPairValue = mutableStateOf("")

    private val scannerLauncher = registerForActivityResult(ScanContract()) { result ->
        val value = result.contents
        // A cancelled or empty scan yields null or blank contents and leaves the previous value
        // untouched.
        if (!value.isNullOrBlank()) scannedPairValue.value = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdateManager.schedule(applicationContext)
        initialPairToken.value = extractPairToken(intent?.data)
        setContent {
            CallcenterTheme {
                // Resetting scannedPairValue to empty after use lets a later scan of the same code
                // change the state again, since setting an equal value does not notify observers.
                CallcenterApp(
                    initialPairCode = initialPairToken.value,
                    scannedPairCode = scannedPairValue.value,
                    onScanPairCode = ::launchPairScanner,
                    onRequestIncomingCallAccess = ::requestIncomingCallAccess,
                    onPairScanConsumed = { scannedPairValue.value = "" },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the state recomposes the UI with the token from a link delivered while the
        // activity already exists.
        initialPairToken.value = extractPairToken(intent.data)
    }

    internal fun requestIncomingCallAccess(callback: (Boolean, String?) -> Unit) {
        incomingCallAccessCallback = callback
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, the dialog is skipped and the check continues directly.
        if (missing.isNotEmpty()) callPermissionLauncher.launch(missing.toTypedArray()) else continueIncomingCallAccessRequest()
    }

    private fun continueIncomingCallAccessRequest() {
        // A permission result that arrives with no pending request is dropped.
        if (incomingCallAccessCallback == null) return
        val micAllowed = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // Below API 33 notifications need no runtime grant, so they count as allowed.
        val notificationsAllowed =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED

        if (!micAllowed || !notificationsAllowed) {
            completeIncomingCallAccessRequest(
                allowed = false,
                message = "Microphone and notification permissions are required to go online",
            )
            return
        }

        // On Android 14+ full-screen intents need a separate grant in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !canUseFullScreenIntent()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:$packageName"),
            )
            // launch throws if no activity handles the settings action, and the request then fails
            // with a message instead of leaving the callback pending.
            runCatching {
                fullScreenIntentLauncher.launch(intent)
            }.onFailure {
                completeIncomingCallAccessRequest(
                    allowed = false,
                    message = "Open Android settings and allow full-screen call notifications",
                )
            }
            return
        }

        completeIncomingCallAccessRequest(allowed = true, message = "")
    }

    private fun canUseFullScreenIntent(): Boolean {
        // Before API 34 no separate grant exists, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    }

    private fun completeIncomingCallAccessRequest(allowed: Boolean, message: String?) {
        val callback = incomingCallAccessCallback ?: return
        // The callback is cleared before it is called, so a callback that starts a new request
        // keeps its newly stored callback.
        incomingCallAccessCallback = null
        callback(allowed, message)
    }

    internal fun launchPairScanner() {
        // Limits scanning to QR codes in PairingCaptureActivity with a locked orientation, and the
        // result arrives in scannerLauncher.
        scannerLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Scan the Callcenter24 pairing QR code")
                .setBeepEnabled(false)
                .setCaptureActivity(PairingCaptureActivity::class.java)
                .setOrientationLocked(true),
        )
    }
}
