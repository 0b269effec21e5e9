// Stand-in for the call-centre server, which can't be had here: a small working HTTP server (the
// JDK's com.sun.net.httpserver) on a free local port, answering every call ApiClient makes from
// state kept in memory. Whoever starts it (a test, the start) seeds it through its methods.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CallcenterServer(private val pageSize: Int = 20) {
    data class Agent(var availability: String = "offline", var pushToken: String = "")
    data class Contact(val id: String, val name: String, val phone: String)
    data class Call(val id: String, val direction: String, val phone: String, val status: String, val createdAt: Long, val name: String = "")
    data class CallerId(val sid: String, val phoneNumber: String, val friendlyName: String)
    class Release(val versionCode: Int, val versionName: String, val notes: List<String>, val bytes: ByteArray, val required: Boolean, val sha256: String)

    private val pairingCodes = mutableSetOf<String>()
    val agents = mutableMapOf<String, Agent>()
    val contacts = mutableListOf<Contact>()
    val calls = mutableListOf<Call>()
    val callerIds = mutableListOf<CallerId>()
    var release: Release? = null
    /** Every request answered, as "METHOD /path", for reading back. */
    val requests = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun addPairingCode(code: String) = synchronized(this) { pairingCodes += code }

    fun publish(versionCode: Int, versionName: String, notes: List<String>, bytes: ByteArray, required: Boolean = false, sha256: String = sha256(bytes)) {
        release = Release(versionCode, versionName, notes, bytes, required, sha256)
    }

    fun start(): CallcenterServer = apply {
        http.createContext("/") { exchange ->
            val (status, body) = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                400 to JSONObject().put("error", e.message ?: "Bad request")
            }
            when (body) {
                is ByteArray -> send(exchange, status, body, "application/octet-stream")
                null -> send(exchange, status, ByteArray(0), "application/json")
                else -> send(exchange, status, body.toString().toByteArray(), "application/json")
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val input = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val method = exchange.requestMethod
        requests += "$method $path"
        when {
            method == "POST" && path == "/api/pair" -> {
                val code = input.getString("code")
                if (!pairingCodes.remove(code)) return 404 to error("Unknown pairing code")
                val token = UUID.randomUUID().toString()
                agents[token] = Agent()
                return 200 to JSONObject().put("sessionToken", token)
            }
            method == "GET" && path == "/api/app/release" -> {
                val r = release ?: return 204 to null
                val host = exchange.requestHeaders.getFirst("Host")
                return 200 to JSONObject().put("versionCode", r.versionCode).put("versionName", r.versionName)
                    .put("downloadUrl", "http://$host/downloads/${r.versionCode}.apk").put("sha256", r.sha256)
                    .put("size", r.bytes.size).put("required", r.required).put("minimumSupportedVersionCode", JSONObject.NULL)
                    .put("releaseNotes", JSONArray(r.notes))
            }
            method == "GET" && path.startsWith("/downloads/") -> {
                val r = release?.takeIf { path == "/downloads/${it.versionCode}.apk" } ?: return 404 to error("No such file")
                return 200 to r.bytes
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val agent = agents[token] ?: return 401 to error("Session expired, pair again")
        return when {
            method == "PUT" && path == "/api/availability" -> {
                agent.availability = input.getString("status").also { require(it == "online" || it == "offline") { "Unknown status" } }
                200 to JSONObject()
            }
            method == "PUT" && path == "/api/push-token" -> {
                agent.pushToken = input.getString("token")
                200 to JSONObject()
            }
            method == "GET" && path == "/api/contacts" -> {
                val page = query["page"]?.toIntOrNull()?.takeIf { it >= 1 } ?: return 400 to error("Bad page")
                val slice = contacts.drop((page - 1) * pageSize).take(pageSize)
                200 to JSONObject().put("contacts", JSONArray(slice.map(::contactJson))).put("hasMore", contacts.size > page * pageSize)
            }
            method == "GET" && path == "/api/contacts/lookup" -> {
                val digits = query["phone"].orEmpty().filter { it.isDigit() }
                val match = contacts.firstOrNull { digits.isNotEmpty() && it.phone.filter { c -> c.isDigit() } == digits }
                200 to JSONObject().put("contact", match?.let(::contactJson) ?: JSONObject.NULL)
            }
            method == "GET" && path == "/api/calls" -> 200 to JSONObject().put("calls", JSONArray(calls.map {
                JSONObject().put("id", it.id).put("direction", it.direction).put("phone", it.phone)
                    .put("status", it.status).put("createdAt", it.createdAt).put("name", it.name)
            }))
            method == "GET" && path == "/api/caller-ids" -> 200 to JSONObject().put("callerIds", JSONArray(callerIds.map {
                JSONObject().put("sid", it.sid).put("phoneNumber", it.phoneNumber).put("friendlyName", it.friendlyName)
            }))
            method == "POST" && path == "/api/calls/outgoing" -> {
                val callerId = callerIds.firstOrNull { it.sid == input.getString("callerIdSid") } ?: return 404 to error("Unknown caller ID")
                val phone = input.getString("phone")
                val call = Call("call-${calls.size + 1}", "outgoing", phone, "started", System.currentTimeMillis())
                calls += call
                200 to JSONObject().put("accessToken", "$token:${call.id}").put("callId", call.id)
                    .put("params", JSONObject().put("To", phone).put("CallerId", callerId.phoneNumber))
            }
            else -> 404 to error("Not found")
        }
    }

    private fun contactJson(c: Contact) = JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
        exchange.responseBody.use { if (status != 204) it.write(bytes) }
    }

    companion object {
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
