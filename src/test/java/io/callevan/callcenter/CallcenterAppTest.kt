/*
 * Launches MainActivity under Robolectric against a fresh CallcenterServer with a page size of
 * one. It drives the Compose UI by its visible texts through pairing, contacts, history,
 * availability, calls, sign-out and updates. Where the app hands work to the system, the tests
 * play that part through shadows: they grant or deny permissions, answer activities started for a
 * result, run started VoiceCallService commands with runServices, and switch the full-screen
 * intent grant with FullScreenIntentGrant. Each launched scenario is kept so that tearDown can
 * close it before stopping the server.
 */
package io.callevan.callcenter

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import io.callevan.callcenter.voice.CallStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import server.CallcenterServer

@RunWith(AndroidJUnit4::class)
@Config(shadows = [CallcenterAppTest.FullScreenIntentGrant::class])
class CallcenterAppTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var server: CallcenterServer

    @Before
    fun setUp() {
        server = startServer(pageSize = 1)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        server.stop()
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * onActivity runs the block before returning, so the captured activity is set by the time it
     * is read.
     */
    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        var activity: MainActivity? = null
        scenario.onActivity { activity = it }
        return activity!!
    }

    @Test
    fun pairsWithTypedCodeAndShowsTabs() {
        launch()
        compose.onNodeWithText("Pairing code").performTextInput("2468")
        compose.onNodeWithText("Pair").performClick()
        compose.waitForText("Settings")
        Tab.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
        compose.onNodeWithText("Offline").assertExists()
        // The session the app saved must be the token the server issued.
        assertTrue(SessionStore.getSession(context) in server.agents)
    }

    @Test
    fun refusesEmptyAndUnknownCodes() {
        launch()
        // An empty code is refused in the app, and no request reaches /api/pair.
        compose.onNodeWithText("Pair").performClick()
        compose.onNodeWithText("Enter the pairing code").assertExists()
        assertTrue(server.requests.none { it.endsWith("/api/pair") })
        compose.onNodeWithText("Pairing code").performTextInput("9999")
        compose.onNodeWithText("Pair").performClick()
        // 9999 was never added to the server, so pairing fails there and no agent is created.
        compose.waitForText("Unknown pairing code")
        assertTrue(server.agents.isEmpty())
    }

    @Test
    fun pairingLinkAndScanFillTheCode() {
        val scenario = launch(Intent(Intent.ACTION_VIEW, Uri.parse("callcenter24://pair?code=2468")))
        compose.onNodeWithText("2468").assertExists()
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("callcenter24://pair?code=1111"))) }
        compose.onNodeWithText("1111").assertExists()

        // Scan starts PairingCaptureActivity for a result. The test answers with a scanned pairing
        // link in zxing's result extra.
        compose.onNodeWithText("Scan").performClick()
        val shadow = shadowOf(activity(scenario))
        val scan = shadow.nextStartedActivityForResult
        assertEquals(PairingCaptureActivity::class.java.name, scan.intent.component?.className)
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "callcenter24://pair?code=1357"))
        compose.waitForText("1357")
        // Once the scanned code is in the field, scannedPairValue is emptied again.
        assertEquals("", activity(scenario).scannedPairValue.value)
    }

    @Test
    fun contactsLoadMore() {
        // With a page size of one, the first screen shows only Ada, whose phone is shown as
        // stored. Load more fetches page 2 with Alan, who has no phone. That leaves a single Call
        // button, and Load more disappears because hasMore is false.
        server.signIn()
        launch()
        compose.waitForText("Ada Lovelace")
        compose.onNodeWithText("+1 555 0100").assertExists()
        compose.onNodeWithText("Load more").performClick()
        compose.waitForText("Alan Turing")
        compose.onNodeWithText("No phone").assertExists()
        assertEquals(1, compose.onAllNodesWithText("Call").fetchSemanticsNodes().size)
        compose.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test
    fun callHistoryMergesStoreAndServer() {
        server.signIn()
        // History has three sources: a local row saved through CallHistoryStore and two calls on
        // the server. All three must appear.
        CallHistoryStore.upsert(context, CallHistoryItem("local-1", "inbound", "+15550100", "missed", createdAt = 1_700_000_000_000L))
        server.calls += CallcenterServer.Call("srv-1", "outbound", "+15550177", "completed", 1_600_000_000_000L)
        // srv-2 has no phone but has a name from the server. srv-1's +15550177 matches no contact,
        // so it shows Unknown contact.
        server.calls += CallcenterServer.Call("srv-2", "inbound", "", "missed", 1_500_000_000_000L, "Grace Hopper")
        launch()
        compose.onNodeWithText("Calls").performClick()
        compose.waitForText("Grace Hopper")
        compose.waitForText("Ada Lovelace")
        // The local row reads direction - phone - status, with the direction capitalised.
        compose.onNodeWithText("Inbound - +15550100 - missed").assertExists()
        compose.onNodeWithText("Unknown contact").assertExists()
        // The expected time comes from the app's own formatCallDateTime, so the assertion holds in
        // any time zone or locale.
        compose.onNodeWithText(1_700_000_000_000L.formatCallDateTime()).assertExists()
        // There are three rows but two Call back buttons, and srv-2 is the only row without a
        // phone.
        assertEquals(2, compose.onAllNodesWithText("Call back").fetchSemanticsNodes().size)
        // The local row was saved without a name. Ada's name must be written back into the store
        // after the lookup by phone.
        compose.waitUntil(10_000) { CallHistoryStore.list(context).first { it.bitrixCallId == "local-1" }.name == "Ada Lovelace" }
    }

    /** Plays the system settings' full-screen intent grant, which Robolectric doesn't keep. */
    @Implements(NotificationManager::class)
    class FullScreenIntentGrant : ShadowNotificationManager() {
        /**
         * Answers from the shared flag, so the test can change the grant between opening the
         * settings page and getting its result.
         */
        @Implementation
        fun canUseFullScreenIntent() = allowed

        companion object {
            /**
             * Only goesOnlineOnlyWhenAccessIsGranted changes it, and that test sets it before each
             * step that depends on it.
             */
            var allowed = false
        }
    }

    @Test
    fun goesOnlineOnlyWhenAccessIsGranted() {
        val session = server.signIn()
        val scenario = launch()
        compose.onNodeWithText("Go online").performClick()
        val request = shadowOf(activity(scenario)).lastRequestedPermission
        // Answers the permission request with every permission denied. The app must show the error
        // and leave the agent offline on the server.
        activity(scenario).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.waitForText("Microphone and notification permissions are required")
        assertEquals("offline", server.agents.getValue(session).availability)

        // With the microphone and notification permissions granted but full-screen intents still
        // refused, Go online opens the system page for the full-screen intent grant instead.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        FullScreenIntentGrant.allowed = false
        compose.onNodeWithText("Go online").performClick()
        val settings = shadowOf(activity(scenario)).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.intent.action)
        // The grant is switched on before the settings page returns with RESULT_CANCELED. Going
        // online must therefore follow the fresh canUseFullScreenIntent check, not the result
        // code.
        FullScreenIntentGrant.allowed = true
        shadowOf(activity(scenario)).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        compose.waitForText("Go offline")
        compose.onNodeWithText("Online").assertExists()
        assertEquals("online", server.agents.getValue(session).availability)
        // Go offline must set the agent back to offline on the server.
        compose.onNodeWithText("Go offline").performClick()
        compose.waitForText("Go online")
        assertEquals("offline", server.agents.getValue(session).availability)
    }

    @Test
    fun placesCallThroughTheOnlyCallerId() {
        server.signIn()
        launch()
        compose.waitForText("Ada Lovelace")
        compose.onNodeWithText("Call").performClick()
        compose.waitForText("Connecting")
        assertEquals("PN1", SessionStore.lastCallerId(context))
        assertEquals("outgoing", CallHistoryStore.list(context).single().direction)

        // The click only queued a VoiceCallService start. runServices runs it, and the Call then
        // reports ringing and connected on the main looper while waitForText polls.
        compose.runServices()
        compose.waitForText("Connected")
        compose.onNodeWithText("Ada Lovelace").assertExists()
        // Mute and Speaker also go through VoiceCallService, so each click needs runServices
        // before its label changes.
        compose.onNodeWithText("Mute").performClick()
        compose.runServices()
        compose.waitForText("Unmute")
        compose.onNodeWithText("Speaker").performClick()
        compose.runServices()
        compose.waitForText("Speaker off")
        // Speaker must turn on the speakerphone in AudioManager.
        assertTrue(context.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        compose.onNodeWithText("Hang up").performClick()
        compose.runServices()
        compose.waitForText("Go online")
        // After hang-up the active call is cleared and the screen returns to Go online.
        assertNull(CallStateStore.activeCall)
    }

    @Test
    fun takesAndDeclinesIncomingCalls() {
        server.signIn()
        // A push delivered before launch leaves the phase at Incoming, so the screen opens on the
        // incoming call.
        pushCall("CA1")
        launch()
        compose.onNodeWithText("Incoming call").assertExists()
        compose.onNodeWithText("Accept").performClick()
        compose.runServices()
        compose.waitForText("Connected")
        compose.onNodeWithText("Hang up").performClick()
        compose.runServices()

        pushCall("CA2")
        // The invite is kept before Decline so that its rejected flag can be read afterwards.
        val invite = CallStateStore.pendingInvite!!
        compose.onNodeWithText("Decline").performClick()
        compose.waitForText("Go online")
        assertTrue(invite.rejected)
    }

    @Test
    fun signsOutBackToPairing() {
        val session = server.signIn()
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Pair this phone")
        // Sign out empties the saved session and also reports offline to the server.
        assertEquals("", SessionStore.getSession(context))
        assertEquals("offline", server.agents.getValue(session).availability)
    }

    @Test
    fun downloadsVerifiedUpdateIntoTheInstaller() {
        // The digest defaults to the real SHA-256 of the 1000 bytes, so verification passes. No
        // sign-in is needed to see the release.
        server.publish(6, "1.0.6", listOf("Faster calls"), ByteArray(1000) { it.toByte() })
        launch()
        compose.waitForText("Update to 1.0.6")
        compose.onNodeWithText("- Faster calls").assertExists()
        compose.onNodeWithText("Later").assertExists()
        compose.onNodeWithText("Download").performClick()
        // The download finishes outside the main thread, so the test waits for a started activity.
        // It must be an installer intent whose content URI uses the app's update authority, and
        // the cached file must hold all 1000 bytes.
        compose.waitUntil(10_000) { shadowOf(context as Application).peekNextStartedActivity() != null }
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("io.callevan.callcenter.updates", install.data?.authority)
        assertEquals(1000L, java.io.File(context.cacheDir, "updates/callcenter-6.apk").length())
    }

    @Test
    fun requiredUpdateWithWrongChecksumIsNotInstalled() {
        // The digest "00" can't match the ten bytes, and required = true hides Later. The app must
        // show the mismatch and start no installer.
        server.publish(7, "1.0.7", listOf("Security fix"), ByteArray(10), required = true, sha256 = "00")
        launch()
        compose.waitForText("Update to 1.0.7")
        compose.onNodeWithText("Later").assertDoesNotExist()
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("Update checksum mismatch")
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }
}
