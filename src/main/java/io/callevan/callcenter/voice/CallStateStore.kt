/*
 * Keeps one process-wide call screen state as a StateFlow, along with the pending Twilio invite
 * and active call. UI actions change the phase where they can and then hand the work to
 * VoiceCallService and CallNotifications. The voice code reports phase, mute, speaker and errors
 * back through the internal setters. Accept and reject with no argument read pendingInvite, so
 * receiveIncoming has to run first.
 */
package io.callevan.callcenter.voice

import android.content.Context
import com.twilio.voice.Call
import com.twilio.voice.CallInvite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CallStateStore {
    private val mutableState = MutableStateFlow(CallUiState())
    /**
     * Set by receiveIncoming and accept, and cleared by a matching cancelIncoming, reject and
     * clearCall.
     */
    internal var pendingInvite: CallInvite? = null
    internal var activeCall: Call? = null
    val state: StateFlow<CallUiState> = mutableState.asStateFlow()

    fun receiveIncoming(context: Context, invite: CallInvite) {
        pendingInvite = invite
        // Replaces the whole state, dropping any old mute, speaker or error; "client:agent7" shows
        // as "agent7", and a null sender shows as empty.
        mutableState.value = CallUiState(phase = CallPhase.Incoming, direction = "Incoming call", remote = invite.from.orEmpty().removePrefix("client:"))
        CallNotifications.showIncoming(context, invite)
    }

    fun cancelIncoming(context: Context, callSid: String) {
        // A cancel for a different sid keeps the current invite, but the notification and phase
        // are still reset.
        if (pendingInvite?.callSid == callSid) pendingInvite = null
        CallNotifications.cancel(context)
        mutableState.value = mutableState.value.copy(phase = CallPhase.Disconnected)
    }

    fun accept(context: Context, invite: CallInvite? = pendingInvite) {
        // With no argument and no pending invite, this does nothing.
        val target = invite ?: return
        pendingInvite = target
        mutableState.value = mutableState.value.copy(phase = CallPhase.Connecting)
        VoiceCallService.accept(context, target)
    }

    fun reject(context: Context, invite: CallInvite? = pendingInvite) {
        val target = invite ?: return
        target.reject(context.applicationContext)
        pendingInvite = null
        CallNotifications.cancel(context)
        mutableState.value = mutableState.value.copy(phase = CallPhase.Disconnected)
    }

    fun startOutgoing(context: Context, accessToken: String, params: Map<String, String>, remote: String) {
        mutableState.value = CallUiState(phase = CallPhase.Connecting, direction = "Outgoing call", remote = remote)
        VoiceCallService.connect(context, accessToken, params, remote)
    }

    fun disconnect(context: Context) = VoiceCallService.disconnect(context)

    fun toggleMute(context: Context) = VoiceCallService.toggleMute(context)

    fun toggleSpeaker(context: Context) = VoiceCallService.toggleSpeaker(context)

    internal fun update(phase: CallPhase, error: String = "") {
        // Passing no error clears any earlier message.
        mutableState.value = mutableState.value.copy(phase = phase, error = error)
    }

    internal fun setMuted(value: Boolean) {
        mutableState.value = mutableState.value.copy(muted = value)
    }

    internal fun setSpeaker(value: Boolean) {
        mutableState.value = mutableState.value.copy(speaker = value)
    }

    /**
     * Leaves the UI state untouched, so the phase has to be set separately through update.
     */
    internal fun clearCall() {
        pendingInvite = null
        activeCall = null
    }
}
