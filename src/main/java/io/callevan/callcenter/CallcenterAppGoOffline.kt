/*
 * Marks the session offline on the server; runCatching keeps any failure from reaching the caller,
 * and its result is ignored.
 */
package io.callevan.callcenter

import androidx.compose.runtime.MutableState

internal suspend fun CallcenterAppGoOffline(
    session: MutableState<String>,
) {
    runCatching {
        ApiClient.setAvailability(session.value, Availability.Offline)
    }
}
