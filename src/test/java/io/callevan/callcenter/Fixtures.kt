/*
 * Shared helpers for the tests: the application context, a server factory that also wipes app
 * state left by an earlier test, and sign-in without the UI. Two ComposeTestRule helpers run
 * started services and wait for text. startServer must run before anything calls ApiClient,
 * because it points ApiClient.baseUrl at the new server's port.
 */
package io.callevan.callcenter

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import io.callevan.callcenter.update.AppUpdateManager
import io.callevan.callcenter.voice.CallPhase
import io.callevan.callcenter.voice.CallStateStore
import io.callevan.callcenter.voice.VoiceCallService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.CallcenterServer

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Starts the server stand-in with pairing code 2468, two contacts and one caller ID, points
 * ApiClient at it, and clears what the app's singletons kept from an earlier test.
 */
fun startServer(pageSize: Int = 20): CallcenterServer {
    SessionStore.clear(context)
    // Through reflection, nulls CallHistoryStore's private helper and AppUpdateManager's private
    // release so that neither holds what an earlier test left.
    CallHistoryStore::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(null, null)
    (AppUpdateManager::class.java.getDeclaredField("mutableRelease").apply { isAccessible = true }.get(null) as MutableStateFlow<Any?>).value = null
    // CallStateStore is a singleton shared by every test, so its phase goes back to Idle and any
    // call is dropped.
    CallStateStore.update(CallPhase.Idle)
    CallStateStore.clearCall()
    return CallcenterServer(pageSize).start().apply {
        ApiClient.baseUrl = url
        addPairingCode("2468")
        contacts += CallcenterServer.Contact("1", "Ada Lovelace", "+1 555 0100")
        contacts += CallcenterServer.Contact("2", "Alan Turing", "")
        callerIds += CallcenterServer.CallerId("PN1", "+15550199", "Sales line")
    }
}

/** Pairs through ApiClient and saves the session, as the pairing screen does. */
fun CallcenterServer.signIn(): String = runBlocking { ApiClient.pair("2468") }.also { SessionStore.saveSession(context, it) }

/** Plays the system's part: runs the VoiceCallService commands the app started. */
fun ComposeTestRule.runServices() {
    // Runs every queued VoiceCallService start in order through create and onStartCommand. A
    // command that queues another start is picked up by the same loop. Compose is then let to
    // settle.
    while (true) {
        val intent = shadowOf(context as Application).nextStartedService ?: break
        Robolectric.buildService(VoiceCallService::class.java, intent).create().startCommand(0, 1)
    }
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
