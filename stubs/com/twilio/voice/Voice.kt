// Stand-in for Twilio's Voice SDK (com.twilio:voice-android), whose native library and cloud can't
// run on the JVM. Compiled into the test classes, it is loaded in place of the real classes under
// Robolectric. Same signatures as the SDK for the members the app calls; push data is parsed for
// real and calls report their progress to their listener on the main thread.
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper

object Voice {
    /** Reads a Twilio push (twi_message_type, twi_call_sid, twi_from, twi_to); false for any other message. */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data["twi_call_sid"] ?: return false
        when (data["twi_message_type"]) {
            "twilio.voice.call" -> listener.onCallInvite(CallInvite(sid, data["twi_from"], data["twi_to"]))
            "twilio.voice.cancel" -> listener.onCancelledCallInvite(CancelledCallInvite(sid, data["twi_from"], data["twi_to"]), null)
            else -> return false
        }
        return true
    }

    /**
     * Only a blank access token fails in this stub. In the Twilio SDK the token is checked by
     * Twilio's service, and an invalid one ends in onConnectFailure.
     */
    @JvmStatic
    fun connect(context: Context, options: ConnectOptions, listener: Call.Listener): Call =
        Call(listener, options.params["To"], options.accessToken.isNotBlank())
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}

open class CallException(val errorCode: Int, message: String) : Exception(message)

class CallInvite(val callSid: String, val from: String?, val to: String?) {
    var rejected = false
        private set

    fun accept(context: Context, listener: Call.Listener): Call = Call(listener, from, true)

    /**
     * Only sets a flag in this stub, whereas the SDK's reject tells Twilio to decline the call.
     */
    fun reject(context: Context) {
        rejected = true
    }
}

class CancelledCallInvite(val callSid: String, val from: String?, val to: String?)

class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params: Map<String, String> = emptyMap()

        fun params(params: Map<String, String>): Builder = apply { this.params = params }

        fun build() = ConnectOptions(accessToken, params)
    }
}

/** A call that rings and connects once the main looper runs, or fails at once without an access token. */
open class Call internal constructor(private val listener: Listener, val to: String?, authorized: Boolean) {
    private val handler = Handler(Looper.getMainLooper())
    private var muted = false
    var disconnected = false
        private set

    init {
        handler.post {
            if (!authorized) {
                listener.onConnectFailure(this, CallException(20101, "Invalid access token"))
            } else if (!disconnected) {
                listener.onRinging(this)
                listener.onConnected(this)
            }
        }
    }

    fun mute(mute: Boolean) {
        muted = mute
    }

    fun isMuted(): Boolean = muted

    fun disconnect() {
        if (disconnected) return
        disconnected = true
        handler.post { listener.onDisconnected(this, null) }
    }

    interface Listener {
        fun onConnectFailure(call: Call, callException: CallException)
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, callException: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, callException: CallException?)
    }
}
