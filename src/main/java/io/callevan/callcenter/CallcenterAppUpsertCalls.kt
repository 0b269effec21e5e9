/*
 * Merges the remote calls into the local store, then returns the whole stored list, not just the
 * merged calls.
 */
package io.callevan.callcenter

import android.content.Context

internal suspend fun CallcenterAppUpsertCalls(
    context: Context,
    remoteCalls: List<CallHistoryItem>
): List<CallHistoryItem> {
    CallHistoryStore.upsertAll(context, remoteCalls)

    return CallHistoryStore.list(context)
}
