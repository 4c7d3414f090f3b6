package se.fennotra.app.backup

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Seal the exported JSON under the user's passphrase: PBKDF2-SHA256 600k + AES-GCM via the JDK.
 * The result carries the KDF parameters, salt and IV next to the ciphertext.
 */
object Seal {
    private val random = SecureRandom()

    // PBKDF2 at 600k iterations is slow. Cache the derived key (and its salt) by passphrase so
    // repeated calls with the same passphrase skip the KDF.
    @Volatile private var cached: Triple<String, ByteArray, SecretKey>? = null

    /**
     * Holds one passphrase at a time: the same passphrase gets back the same salt and key, while a
     * different one derives anew and replaces it.
     */
    private fun keyFor(passphrase: String): Pair<ByteArray, SecretKey> {
        cached?.let { if (it.first == passphrase) return it.second to it.third }
        // A fresh 16-byte salt is drawn only when the key is derived, not on cached calls.
        val salt = ByteArray(16).also(random::nextBytes)
        // The 600,000 iterations must match the "iter" written by seal. A 256-bit output gives
        // AES-256.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 600_000, 256)
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword() // wipe the passphrase copy held by the spec
        val aes = SecretKeySpec(raw, "AES")
        cached = Triple(passphrase, salt, aes)
        return salt to aes
    }

    fun seal(json: String, passphrase: String): JSONObject {
        val (salt, aes) = keyFor(passphrase)
        // A fresh 12-byte IV on every call. GCM must never reuse an IV under one key, and the
        // cached key repeats across calls.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal appends the 128-bit tag to the ciphertext in data.
        cipher.init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, iv))
        val data = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("v", 1).put("kdf", "PBKDF2-SHA256").put("iter", 600_000)
            .put("salt", Base64.getEncoder().encodeToString(salt))
            .put("iv", Base64.getEncoder().encodeToString(iv))
            .put("data", Base64.getEncoder().encodeToString(data))
    }

    /**
     * The JSON text [seal] sealed, read back under the same passphrase with the salt, IV and
     * iteration count it carries. A wrong passphrase or a changed text fails GCM's tag and throws.
     */
    fun open(sealed: JSONObject, passphrase: String): String {
        val salt = Base64.getDecoder().decode(sealed.getString("salt"))
        val iv = Base64.getDecoder().decode(sealed.getString("iv"))
        val data = Base64.getDecoder().decode(sealed.getString("data"))
        // The cached key serves when it was derived from this passphrase and salt.
        val aes = cached?.takeIf { it.first == passphrase && it.second.contentEquals(salt) }?.third ?: run {
            val spec = PBEKeySpec(passphrase.toCharArray(), salt, sealed.getInt("iter"), 256)
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            spec.clearPassword()
            SecretKeySpec(raw, "AES")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }
}
