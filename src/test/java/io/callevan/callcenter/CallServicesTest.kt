/*
 * Drives CallcenterMessagingService directly under Robolectric and checks what reaches
 * CallStateStore, the notification manager, CallHistoryStore and the server. It delivers
 * Twilio-shaped pushes and token refreshes. Each test gets a fresh server from startServer, which
 * also resets the app's singletons, and stops it afterwards. Contact lookup and token upload
 * finish outside the test thread, so those assertions poll with waitUntil.
 */
package io.callevan.callcenter

import android.app.NotificationManager
import android.os.Bundle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import io.callevan.callcenter.push.CallcenterMessagingService
import io.callevan.callcenter.voice.CallPhase
import io.callevan.callcenter.voice.CallStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.CallcenterServer

/**
 * Builds and creates a new service instance on every call, so each push or token goes through
 * onCreate first.
 */
private fun messaging() = Robolectric.buildService(CallcenterMessagingService::class.java).create().get()

/** Plays the push service's part: delivers a Twilio push to CallcenterMessagingService. */
fun pushCall(sid: String, type: String = "twilio.voice.call") = messaging().onMessageReceived(
    RemoteMessage(Bundle().apply {
        // These are the keys Voice.handleMessage reads. twi_from has a client: prefix, yet the
        // Incoming state must show +15550100 without it.
        putString("twi_message_type", type)
        putString("twi_call_sid", sid)
        putString("twi_from", "client:+15550100")
        putString("twi_to", "agent")
    }),
)

/**
 * Checks every 20 ms and fails with "condition not met" after ten seconds.
 */
private fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        Thread.sleep(20)
    }
}

@RunWith(AndroidJUnit4::class)
class CallServicesTest {
    private lateinit var server: CallcenterServer

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun incomingPushRingsAndCancelEndsIt() {
        server.signIn()
        pushCall("CA1")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(CallPhase.Incoming, CallStateStore.state.value.phase)
        assertEquals("+15550100", CallStateStore.state.value.remote)
        val fullScreen = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        assertEquals(MainActivity::class.java.name, fullScreen.component?.className)
        // The history row's name arrives after a lookup by phone on the server, so the test waits
        // for it. The digits of +15550100 match Ada.
        waitUntil { CallHistoryStore.list(context).single().name == "Ada Lovelace" }
        assertEquals("incoming", CallHistoryStore.list(context).single().direction)

        // A cancel with the same sid must end the ringing before returning: the row turns
        // cancelled, the notification is removed and the phase becomes Disconnected, all checked
        // without waiting.
        pushCall("CA1", "twilio.voice.cancel")
        assertEquals("cancelled", CallHistoryStore.list(context).single().status)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(CallPhase.Disconnected, CallStateStore.state.value.phase)
    }

    @Test
    fun newTokenReachesServerOnlyWhenSignedIn() {
        messaging().onNewToken("signed-out")
        // Gives any upload from the signed-out token 300 ms to show up in server.requests before
        // asserting that none was made.
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())
        val session = server.signIn()
        messaging().onNewToken("token-1")
        waitUntil { server.agents.getValue(session).pushToken == "token-1" }
    }
}
