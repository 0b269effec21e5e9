/*
 * Returns the call history currently held in CallHistoryStore, without fetching anything remote.
 */
package io.callevan.callcenter

import android.content.Context

internal suspend fun CallcenterAppLoadCalls(context: Context): List<CallHistoryItem> {
    return CallHistoryStore.list(context)
}
