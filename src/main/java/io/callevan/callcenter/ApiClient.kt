package io.callevan.callcenter

import io.callevan.callcenter.update.AppRelease
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The call-centre server's JSON API. Every call but pairing and the release check sends the
 * session token as a bearer token; a failed call throws an IOException carrying the server's
 * error message.
 */
object ApiClient {
    /** The server's address, a setting that points at this machine unless changed. */
    var baseUrl: String = "http://localhost:8080"

    suspend fun pair(code: String): String =
        request("POST", "/api/pair", body = JSONObject().put("code", code))!!.getString("sessionToken")

    suspend fun setAvailability(session: String, availability: Availability) {
        request("PUT", "/api/availability", session, JSONObject().put("status", availability.apiValue))
    }

    suspend fun updatePushToken(session: String, token: String) {
        request("PUT", "/api/push-token", session, JSONObject().put("token", token))
    }

    suspend fun contacts(session: String, page: Int): ContactPage {
        val json = request("GET", "/api/contacts?page=$page", session)!!
        return ContactPage(json.getJSONArray("contacts").objects().map(::contact), json.getBoolean("hasMore"))
    }

    /** Returns null when no contact has this phone number. */
    suspend fun contactByPhone(session: String, phone: String): ContactItem? =
        request("GET", "/api/contacts/lookup?phone=${URLEncoder.encode(phone, "UTF-8")}", session)!!
            .optJSONObject("contact")?.let(::contact)

    suspend fun calls(session: String): List<CallHistoryItem> =
        request("GET", "/api/calls", session)!!.getJSONArray("calls").objects().map {
            CallHistoryItem(
                bitrixCallId = it.getString("id"),
                direction = it.getString("direction"),
                phone = it.getString("phone"),
                status = it.getString("status"),
                createdAt = it.getLong("createdAt"),
                name = it.optString("name"),
            )
        }

    suspend fun callerIds(session: String): List<CallerId> =
        request("GET", "/api/caller-ids", session)!!.getJSONArray("callerIds").objects().map {
            CallerId(it.getString("sid"), it.getString("phoneNumber"), it.optString("friendlyName"))
        }

    suspend fun outgoingCall(session: String, phone: String, callerIdSid: String): OutgoingCallConfig {
        val json = request("POST", "/api/calls/outgoing", session, JSONObject().put("phone", phone).put("callerIdSid", callerIdSid))!!
        val params = json.getJSONObject("params")
        return OutgoingCallConfig(
            accessToken = json.getString("accessToken"),
            params = params.keys().asSequence().associateWith { params.getString(it) },
            bitrixCallId = json.getString("callId"),
        )
    }

    /** The latest published release, or null when there is none. */
    suspend fun latestRelease(): AppRelease? {
        val json = request("GET", "/api/app/release") ?: return null
        return AppRelease(
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            downloadUrl = json.getString("downloadUrl"),
            sha256 = json.getString("sha256"),
            size = if (json.isNull("size")) null else json.getLong("size"),
            required = json.optBoolean("required"),
            minimumSupportedVersionCode = if (json.isNull("minimumSupportedVersionCode")) null else json.getInt("minimumSupportedVersionCode"),
            releaseNotes = json.getJSONArray("releaseNotes").let { notes -> List(notes.length()) { notes.getString(it) } },
        )
    }

    private fun contact(json: JSONObject) = ContactItem(json.getString("id"), json.getString("name"), json.optString("phone"))

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /** Sends one request off the main thread; returns null for an empty answer. */
    private suspend fun request(method: String, path: String, session: String? = null, body: JSONObject? = null): JSONObject? =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                if (session != null) connection.setRequestProperty("Authorization", "Bearer $session")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code >= 400) {
                    throw IOException(runCatching { JSONObject(text).getString("error") }.getOrNull() ?: "Server error $code")
                }
                if (text.isBlank()) null else JSONObject(text)
            } finally {
                connection.disconnect()
            }
        }
}
