package com.example.bttextapp.security

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import javax.crypto.Mac

/**
 * HMAC-SHA256 of an SQLite database file, kept beside it as "<name>.hmac", with its key in the
 * Android keystore.
 */
object DbIntegrityManager {
    private const val TAG = "DbIntegrityManager"
    private const val KEY_ALIAS = "db-hmac-key"
    private const val COIN_DB = "coin.db"

    /** Writes the HMAC of [dbName]; false if the database or the key cannot be read. */
    fun initialize(context: Context, dbName: String): Boolean = try {
        val db = context.getDatabasePath(dbName)
        hmacFile(db).writeBytes(hmac(db.readBytes()))
        true
    } catch (e: Exception) {
        Log.e(TAG, "HMAC initialisation failed for $dbName", e)
        false
    }

    /** True only when coin.db and its HMAC exist and the HMAC matches the file. */
    fun verifyIntegrity(context: Context): Boolean {
        val db = context.getDatabasePath(COIN_DB)
        val stored = hmacFile(db)
        if (!db.exists() || !stored.exists()) return false
        return MessageDigest.isEqual(hmac(db.readBytes()), stored.readBytes())
    }

    private fun hmacFile(db: File) = File(db.parentFile, "${db.name}.hmac")

    private fun hmac(data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(keystoreHmacKey(KEY_ALIAS)) }.doFinal(data)
}
