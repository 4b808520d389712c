/*
 * The phone's identity towards the survey server: a random device id and an EC key pair kept in
 * the app's private preferences, the activation flag and the last permission lease.
 */
package hu.zenmerio.felmeres.central

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import org.json.JSONObject

class CentralIdentity(context: Context) {
    private val prefs = context.getSharedPreferences("central_identity", Context.MODE_PRIVATE)

    @Synchronized
    private fun ensureKeys() {
        if (prefs.contains("private_key")) return
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        prefs.edit()
            .putString("device_id", UUID.randomUUID().toString())
            .putString("private_key", encode(pair.private.encoded))
            .putString("public_key", encode(pair.public.encoded))
            .commit()
    }

    fun deviceId(): String { ensureKeys(); return prefs.getString("device_id", null)!! }

    /** X.509 SubjectPublicKeyInfo of the EC key, Base64 without line breaks. */
    fun publicKey(): String { ensureKeys(); return prefs.getString("public_key", null)!! }

    /** SHA256withECDSA over the UTF-8 payload, Base64 without line breaks. */
    fun sign(payload: String): String {
        ensureKeys()
        val key = KeyFactory.getInstance("EC").generatePrivate(
            PKCS8EncodedKeySpec(Base64.decode(prefs.getString("private_key", null), Base64.NO_WRAP)))
        return encode(Signature.getInstance("SHA256withECDSA").run {
            initSign(key); update(payload.toByteArray(Charsets.UTF_8)); sign()
        })
    }

    fun markActivated() { prefs.edit().putBoolean("activated", true).commit() }

    fun activated() = prefs.getBoolean("activated", false)

    fun saveLease(lease: JSONObject) { prefs.edit().putString("lease", lease.toString()).commit() }

    fun invalidateLease() { prefs.edit().remove("lease").commit() }

    fun lease(): JSONObject? = prefs.getString("lease", null)?.let(::JSONObject)

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
