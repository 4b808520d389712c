/*
 * Talks to a central survey server over HTTPS for the device identity held by CentralIdentity.
 * Activation sends a signed registration, marks the identity activated and fetches a lease at
 * once. Each later request goes through callText, which requires activation, gets a one-time nonce
 * from the challenge endpoint and sends a signature over device, nonce, path and body hash as
 * headers. All traffic ends in post, which parses the reply as JSON and throws RequestError on
 * non-2xx statuses.
 */
package hu.zenmerio.felmeres.central

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

class CentralApi(context: Context) {
    private val identity = CentralIdentity(context)

    fun activate(code: String): JSONObject {
        // Exactly 64 lowercase hex characters; uppercase letters are rejected.
        require(code.matches(Regex("[a-f0-9]{64}"))) { "Hibás aktiválási kód." }
        val deviceId = identity.deviceId()
        val publicKey = identity.publicKey()
        val label = "${Build.MANUFACTURER} ${Build.MODEL}"
        // The signature covers this exact newline-joined string, so changing the prefix or field
        // order changes what is signed.
        val payload = "Zenmerio-activate-v1\n$deviceId\n$code\n$publicKey"
        val json = JSONObject()
            .put("device_id", deviceId)
            .put("public_key", publicKey)
            .put("label", label)
            .put("token", code)
            .put("signature", identity.sign(payload))
            .toString()
        val response = post("activate", json)
        // Runs only if post did not throw, so a failed activation leaves the phone unactivated; it
        // must precede lease(), which passes through the activation check in callText.
        identity.markActivated()
        lease()
        return response
    }

    fun lease(): JSONObject {
        val response = call("lease", JSONObject().put("database_access", 2))
        // Reached only on success; a thrown error saves nothing.
        identity.saveLease(response)
        return response
    }

    fun call(action: String, body: JSONObject): JSONObject {
        return callText(action, body.toString())
    }

    fun callText(action: String, text: String): JSONObject {
        if (!identity.activated()) throw IllegalStateException("Előbb aktiválja ezt a telefont.")
        // Any other action throws IllegalArgumentException before any network traffic.
        require(
            action in setOf(
                "lease",
                "lookup",
                "preview",
                "route",
                "route-page",
                "photo",
                "upload",
            ),
        )
        val deviceId = identity.deviceId()
        // Obtain a one-time server nonce, then sign the request path and body hash with it.
        val clientNonce = UUID.randomUUID().toString()
        val challenge = post("challenge", JSONObject()
            .put("device_id", deviceId)
            .put("client_nonce", clientNonce)
            .put("signature", identity.sign("Zenmerio-challenge-v1\n$deviceId\n$clientNonce"))
            .toString())
        val nonce = challenge.getString("nonce")
        // Hashes the same UTF-8 bytes post will send, as two lowercase hex digits per byte (64
        // characters).
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Mirrors the URL post builds: BASE ends in "/api/survey/", so "lookup" gives
        // "/api/survey/lookup".
        val path = "/api/survey/$action"
        val signature = identity.sign("Zenmerio-survey-v1\n$deviceId\n$nonce\n$path\n$bodyHash")
        return post(action, text, mapOf(
            "X-Temeto-Device" to deviceId,
            "X-Temeto-Nonce" to nonce,
            "X-Temeto-Signature" to signature,
        ))
    }

    private fun post(
        action: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val connection = URL(BASE + action).openConnection() as HttpsURLConnection
        try {
            // A redirect therefore lands in the non-2xx branch and throws.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val bytes = body.toByteArray(Charsets.UTF_8)
            // Uses the byte count, not the character count, which differ for non-ASCII text.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            // errorStream can be null, which falls back to "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Caps the body at 4,000,000 bytes; for example 3,995,000 read plus an
                    // 8192-byte chunk fails.
                    require(output.size() + read <= 4_000_000) { "Túl nagy szerverválasz." }
                    output.write(chunk, 0, read)
                }
                output.toString("UTF-8")
            } ?: "{}"
            // A top-level array is wrapped as {"items": [...]}; text that is not JSON throws
            // JSONException.
            val json = if (text.trimStart().startsWith("["))
                JSONObject().put("items", JSONArray(text))
            else JSONObject(text)
            if (code !in 200..299) {
                // A 403 from challenge or lease drops the stored lease before throwing.
                if (code == 403 && action in setOf("challenge", "lease")) identity.invalidateLease()
                throw RequestError(code, json.optString("error", "Kapcsolati hiba (HTTP $code)."))
            }
            return json
        } finally {
            // Runs on both return and throw.
            connection.disconnect()
        }
    }

    companion object {
        const val BASE = "https://survey-central.example/api/survey/"
    }

    class RequestError(val status: Int, message: String) : IOException(message)
}
