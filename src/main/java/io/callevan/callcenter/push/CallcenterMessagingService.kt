/*
 * Handles Firebase push events for a call-center app. New tokens are sent to the backend when a
 * session exists. Message data is passed to Twilio Voice, which reports call invites and
 * cancellations. Each invite is recorded in call history as incoming and passed to CallStateStore.
 * When a session and caller number exist, a background coroutine also writes the matched contact
 * name into the same history entry, keyed by call SID.
 */
package io.callevan.callcenter.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.Voice
import io.callevan.callcenter.ApiClient
import io.callevan.callcenter.CallHistoryItem
import io.callevan.callcenter.CallHistoryStore
import io.callevan.callcenter.SessionStore
import io.callevan.callcenter.voice.CallStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CallcenterMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed upload or lookup from cancelling the other coroutines, and IO
     * suits the network calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val session = SessionStore.getSession(this)
        // Without a session the token is dropped, not queued.
        if (session.isBlank()) return
        serviceScope.launch {
            // Failures are swallowed, so the token is not retried.
            runCatching { ApiClient.updatePushToken(session, token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        if (data.isEmpty()) return

        Voice.handleMessage(
            this,
            data,
            object : MessageListener {
                override fun onCallInvite(callInvite: CallInvite) {
                    // Twilio client identities arrive as "client:<number>"
                    val fromNumber = callInvite.from.orEmpty().removePrefix("client:")
                    val callSid = callInvite.callSid
                    // The row is created first so that updateName further down finds an entry with
                    // this callSid.
                    CallHistoryStore.upsert(applicationContext, CallHistoryItem(callSid, "incoming", fromNumber, "incoming"))

                    val session = SessionStore.getSession(applicationContext)
                    // Without a session or number no lookup can run, but the invite is still
                    // delivered.
                    if (session.isBlank() || fromNumber.isBlank()) {
                        CallStateStore.receiveIncoming(applicationContext, callInvite)
                        return
                    }

                    // Resolve the caller's contact name in the background and store it with the call
                    serviceScope.launch {
                        // A failed call or no match gives null, so the stored name stays unset.
                        val matched = runCatching { ApiClient.contactByPhone(session, fromNumber) }.getOrNull()
                        if (matched != null) {
                            CallHistoryStore.updateName(applicationContext, callSid, matched.name)
                        }
                    }

                    // This does not wait for the lookup, so the incoming call is not delayed by
                    // the network.
                    CallStateStore.receiveIncoming(applicationContext, callInvite)
                }

                override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, error: CallException?) {
                    CallHistoryStore.updateStatus(applicationContext, cancelledCallInvite.callSid, "cancelled")
                    CallStateStore.cancelIncoming(applicationContext, cancelledCallInvite.callSid)
                }
            },
        )
    }
}
