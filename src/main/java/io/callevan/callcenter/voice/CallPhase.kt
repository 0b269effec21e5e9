package io.callevan.callcenter.voice

/** The steps a call passes through, from no call to its end. */
enum class CallPhase { Idle, Incoming, Connecting, Ringing, Connected, Reconnecting, Failed, Disconnected }
