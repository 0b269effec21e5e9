/*
 * Applies each (id, name) rename to the stored call history in list order, then returns the full
 * stored list as re-read afterwards.
 */
package io.callevan.callcenter

import android.content.Context

internal suspend fun CallcenterAppRefreshedCalls(
    nameUpdates: List<Pair<String, String>>,
    context: Context
): List<CallHistoryItem> {
    nameUpdates.forEach { (id, name) ->
        CallHistoryStore.updateName(context, id, name)
    }

    return CallHistoryStore.list(context)
}
