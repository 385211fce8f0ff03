/*
 * Stores and checks the lock PIN and the biometric flag in private preferences. savePin writes a
 * random salt and the Base64 hash together, and verifyPin recomputes the hash from the stored
 * salt.
 */
package com.example.bttextapp.security

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Lock PIN and biometric choice, in the app's private preferences. Only a salted SHA-256 of the
 * PIN is kept.
 */
class PinStorage(context: Context) {
    private val prefs = context.getSharedPreferences("pin_lock", Context.MODE_PRIVATE)

    /**
     * Only the hash key is checked, so a saved biometric flag alone does not count as configured.
     */
    fun isConfigured(): Boolean = prefs.contains(KEY_HASH)

    fun savePin(pin: String) {
        // A fresh salt on every save means the same PIN gives a different stored hash each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, hash(salt, pin))
            .apply()
    }

    fun verifyPin(pin: String): Boolean {
        // Without a saved salt or a saved hash, no PIN matches.
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val stored = prefs.getString(KEY_HASH, null) ?: return false
        val computed = hash(Base64.decode(salt, Base64.NO_WRAP), pin)
        return MessageDigest.isEqual(computed.toByteArray(), stored.toByteArray())
    }

    fun saveBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC, enabled).apply()
    }

    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC, false)

    /**
     * Feeds the salt first and then the UTF-8 PIN into one SHA-256, and Base64-encodes the result.
     */
    private fun hash(salt: ByteArray, pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256").apply { update(salt) }
            .digest(pin.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    companion object {
        private const val KEY_SALT = "pin_salt"
        private const val KEY_HASH = "pin_hash"
        private const val KEY_BIOMETRIC = "biometric_enabled"
    }
}
