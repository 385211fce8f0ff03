/*
 * Stores rows in one of two SQLite files, "coin.db" with table coins or "provvisorio.db" with
 * table prov, chosen by the database name passed to the constructor. Each text field is encrypted
 * with AES-GCM under an Android Keystore key, and each row carries an HMAC-SHA256 tag. On a write,
 * the fields are encrypted, a tag is computed over the id and the ciphertexts, and the row is
 * inserted. On a read, the tag is recomputed, rows that do not match are skipped, and the rest are
 * decrypted. Callers pass the SQLiteDatabase into every method, so the helper itself holds only
 * key state.
 */
package com.example.bttextapp.security

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Helper SQLite con crittografia simmetrica interna
 * e protezione anti-tampering tramite HMAC (Android Keystore).
 */
class SecureSqlHelper(
    context: Context,
    private val dbName: String
) : SQLiteOpenHelper(context, dbName, null, 1) {

    companion object {
        private const val KEY_ALIAS = "OFCCOIN_AES_KEY"
        private const val HMAC_ALIAS = "OFCCOIN_HMAC_KEY"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val HMAC_ALG = "HmacSHA256"
        private const val TAG = "SecureSqlHelper"
    }

    /**
     * load(null) must run before any alias lookup. This single KeyStore instance is shared by the
     * init block and getKey.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so keyStore is
     * already loaded here. The key persists in the keystore, so only the first construction on a
     * device generates it.
     */
    init {
        // Genera chiave solo se non esiste
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
            keyGen.init(spec)
            // The generated key is stored under KEY_ALIAS, and the returned object is discarded.
            // getKey fetches the key again by alias each time.
            keyGen.generateKey()
        }
    }

    // Keystore keys give no bytes to a software Mac, so the tags have a keystore key of their own.
    private val hmacKey: SecretKey = keystoreHmacKey(HMAC_ALIAS)

    override fun onCreate(db: SQLiteDatabase) {
        // The database name selects which table is created. Any other name gets an empty database
        // and only a warning, so the table methods would fail on it.
        when (dbName) {
            "coin.db" -> db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS coins (
                    id   INTEGER PRIMARY KEY,
                    file TEXT NOT NULL,
                    tag  TEXT NOT NULL
                )
                """.trimIndent()
            )

            "provvisorio.db" -> db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS prov (
                    id        INTEGER PRIMARY KEY,
                    file_old  TEXT,
                    file_new  TEXT,
                    hash_new  TEXT,
                    tag       TEXT NOT NULL
                )
                """.trimIndent()
            )

            else -> Log.w(TAG, "Database non riconosciuto: $dbName")
        }
    }

    /**
     * Upgrading drops the table and recreates it empty, so all stored rows are lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        when (dbName) {
            "coin.db" -> db.execSQL("DROP TABLE IF EXISTS coins")
            "provvisorio.db" -> db.execSQL("DROP TABLE IF EXISTS prov")
        }
        onCreate(db)
    }

    // ===========================================================
    //  Funzioni gestione chiavi e crittografia
    // ===========================================================

    private fun getKey(): SecretKey {
        // The cast throws if the alias is missing or holds a non-secret entry, so every encrypt or
        // decrypt fails until the init block has created the key.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
        return entry.secretKey
    }

    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, getKey())
        // The provider picks a fresh random IV during init, so the IV must be read from the cipher
        // after init and saved alongside the ciphertext.
        val iv = cipher.iv
        val cipherText = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        // The stored layout is IV followed by ciphertext with the GCM tag appended. For example, 5
        // plaintext bytes give 12 + 5 + 16 = 33 bytes, which encode to 44 Base64 characters.
        val combined = iv + cipherText
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decrypt(cipherTextEncoded: String): String {
        val combined = Base64.decode(cipherTextEncoded, Base64.NO_WRAP)
        // This split assumes the 12-byte IV that encrypt prepends. Input shorter than 12 bytes
        // makes copyOfRange throw.
        val iv = combined.copyOfRange(0, 12)
        val cipherText = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance(AES_MODE)
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, getKey(), spec)
        // GCM checks its 128-bit tag here, so altered ciphertext, a wrong IV or a different key
        // throws instead of returning text.
        val plain = cipher.doFinal(cipherText)
        return String(plain, StandardCharsets.UTF_8)
    }

    // ===========================================================
    //  Anti-tampering HMAC
    // ===========================================================

    private fun hmac(data: String): String {
        // A new Mac is created on each call, so calls share no Mac state. The 32-byte digest
        // encodes to 44 Base64 characters.
        val mac = Mac.getInstance(HMAC_ALG)
        mac.init(hmacKey)
        val hash = mac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    // ===========================================================
    //  Funzioni per table 'coins'
    // ===========================================================

    fun insertCoin(db: SQLiteDatabase, id: Long, file: String): Boolean {
        val encFile = encrypt(file)
        // The tag covers the id as well as the ciphertext. For id 7 the input is "7::" followed by
        // the Base64 ciphertext, so moving a file value to another id makes the check in
        // getAllCoins fail.
        val tag = hmac("$id::$encFile")
        val cv = ContentValues().apply {
            put("id", id)
            put("file", encFile)
            put("tag", tag)
        }
        // insert returns -1 on failure, such as a duplicate primary key, and that becomes false.
        return db.insert("coins", null, cv) != -1L
    }

    fun getAllCoins(db: SQLiteDatabase): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        val c = db.query("coins", null, null, null, null, null, null)
        while (c.moveToNext()) {
            val id = c.getLong(c.getColumnIndexOrThrow("id"))
            val encFile = c.getString(c.getColumnIndexOrThrow("file"))
            val tag = c.getString(c.getColumnIndexOrThrow("tag"))
            // Rows whose tag does not match are dropped silently, so the result can be shorter
            // than countCoins reports.
            if (tag == hmac("$id::$encFile")) {
                out += id to decrypt(encFile)
            }
        }
        c.close()
        return out
    }

    /**
     * Deletion needs no tag check. The method returns true only if at least one row was removed.
     */
    fun deleteCoin(db: SQLiteDatabase, id: Long): Boolean =
        db.delete("coins", "id=?", arrayOf(id.toString())) > 0

    fun countCoins(db: SQLiteDatabase): Int {
        val cursor = db.rawQuery("SELECT COUNT(*) FROM coins", null)
        // COUNT(*) counts every row, including rows that fail the tag check.
        val out = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return out
    }

    // ===========================================================
    //  Funzioni per table 'prov'
    // ===========================================================

    fun insertProv(
        db: SQLiteDatabase,
        id: Long,
        fileOld: String,
        fileNew: String,
        hashNew: String
    ): Boolean {
        val fOld = encrypt(fileOld)
        val fNew = encrypt(fileNew)
        val hNew = encrypt(hashNew)
        // Each field was encrypted with its own random IV. The tag joins the id and all three
        // ciphertexts with "::", so changing any one of them invalidates the row.
        val tag = hmac("$id::$fOld::$fNew::$hNew")

        val cv = ContentValues().apply {
            put("id", id)
            put("file_old", fOld)
            put("file_new", fNew)
            put("hash_new", hNew)
            put("tag", tag)
        }
        return db.insert("prov", null, cv) != -1L
    }

    fun getAllProv(db: SQLiteDatabase): List<Map<String, String>> {
        val out = mutableListOf<Map<String, String>>()
        val c = db.query("prov", null, null, null, null, null, null)
        while (c.moveToNext()) {
            val id = c.getLong(c.getColumnIndexOrThrow("id"))
            val fOld = c.getString(c.getColumnIndexOrThrow("file_old"))
            val fNew = c.getString(c.getColumnIndexOrThrow("file_new"))
            val hNew = c.getString(c.getColumnIndexOrThrow("hash_new"))
            val tag = c.getString(c.getColumnIndexOrThrow("tag"))
            // The tag is recomputed with the same "::" join order used in insertProv. Only
            // matching rows are decrypted, and the id is returned as a decimal string.
            if (tag == hmac("$id::$fOld::$fNew::$hNew")) {
                out += mapOf(
                    "id" to id.toString(),
                    "file_old" to decrypt(fOld),
                    "file_new" to decrypt(fNew),
                    "hash_new" to decrypt(hNew)
                )
            }
        }
        c.close()
        return out
    }

    fun deleteProv(db: SQLiteDatabase, id: Long): Boolean =
        db.delete("prov", "id=?", arrayOf(id.toString())) > 0

    fun countProv(db: SQLiteDatabase): Int {
        val cursor = db.rawQuery("SELECT COUNT(*) FROM prov", null)
        val out = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return out
    }

    /**
     * Recupera le monete con stato PENDING (tabella 'prov').
     * Se rileva manomissioni restituisce solo monete integre.
     */
    fun getPendingCoins(db: SQLiteDatabase): List<PendingCoin> {
        val out = mutableListOf<PendingCoin>()
        val cursor = db.query("prov", null, null, null, null, null, null)
        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val fOldEnc = cursor.getString(cursor.getColumnIndexOrThrow("file_old"))
            val fNewEnc = cursor.getString(cursor.getColumnIndexOrThrow("file_new"))
            val hNewEnc = cursor.getString(cursor.getColumnIndexOrThrow("hash_new"))
            val tagEnc = cursor.getString(cursor.getColumnIndexOrThrow("tag"))

            // This check matches getAllProv exactly; the two methods differ only in returning
            // PendingCoin objects instead of string maps.
            if (tagEnc == hmac("$id::$fOldEnc::$fNewEnc::$hNewEnc")) {
                val fileOld = decrypt(fOldEnc)
                val fileNew = decrypt(fNewEnc)
                val hashNew = decrypt(hNewEnc)
                out += PendingCoin(id, fileOld, fileNew, hashNew)
            }
        }
        cursor.close()
        return out
    }

    /**
     * Holds already-decrypted plaintext values, not the stored ciphertexts.
     */
    data class PendingCoin(
        val id: Long,
        val fileOld: String,
        val fileNew: String,
        val hashNew: String
    )

    // ===========================================================
    //  Utility: Questa funzione restituirà la stringa in chiaro
    // ===========================================================
    private fun Cursor.verifyAndGetColumn(columnIndex: Int): String = decryptColumn(this, columnIndex)

    // ===========================================================
    //  Utility privata
    // ===========================================================

    private fun decryptColumn(cursor: Cursor, columnIndex: Int): String {
        /**
         * This decrypts a single column without recomputing the row's HMAC. Only the GCM tag check
         * inside decrypt guards the value.
         */
        val enc = cursor.getString(columnIndex)
        return decrypt(enc)
    }
}
