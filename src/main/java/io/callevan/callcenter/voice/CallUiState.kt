/*
 * Immutable snapshot of the call screen, whose defaults describe an idle call.
 */
package io.callevan.callcenter.voice

data class CallUiState(
    val phase: CallPhase = CallPhase.Idle,
    val direction: String = "",
    val remote: String = "",
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val error: String = ""
)
