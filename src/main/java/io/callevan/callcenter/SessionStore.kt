/*
 * Persists the session token and the last caller ID SID in one private SharedPreferences file,
 * with the SID tied to the session. Saving a different token drops the stored SID, and clear
 * empties the whole file.
 */
package io.callevan.callcenter

import android.content.Context

/** Small store for the session token and the last caller ID SID. */
object SessionStore {
    private const val PREFS = "callcenter24"
    private const val SESSION = "sessionToken"
    private const val CALLER_ID_SID = "lastCallerIdSid"

    fun getSession(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SESSION, "") ?: ""

    fun saveSession(context: Context, token: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // For example, with "a" stored, saving "b" removes the SID in the same apply, while saving
        // "a" again keeps it.
        if (prefs.getString(SESSION, "") != token) editor.remove(CALLER_ID_SID)
        editor.putString(SESSION, token).apply()
    }

    fun lastCallerId(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CALLER_ID_SID, "") ?: ""

    fun saveCallerId(context: Context, sid: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CALLER_ID_SID, sid).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
