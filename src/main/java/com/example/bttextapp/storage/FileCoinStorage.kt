package com.example.bttextapp.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * FileCoinStorage gestisce la persistenza cifrata e autenticata di monete in due silos file:
 * - "coin.dat": monete verificate e valide
 * - "provvisorio.dat": monete in attesa di verifica o conferma
 *
 * I dati sono salvati con cifratura AES/CBC + PKCS7Padding, e integrità HMAC-SHA256.
 * Le chiavi sono conservate nell'Android KeyStore; i file possono essere copiati in backup con suffisso ".bak".
 *
 * Formato record:
 * - ValidCoin:     `id||fileData`
 * - PendingCoin:   `id||fileOld||fileNew||hashNew`
 *
 * Include verifica integrità, inizializzazione chiavi, rotazione e backup.
 */
class FileCoinStorage(
    private val context: Context,
    private val aesAliasCoin: String = "coin-aes-key",
    private val aesAliasProv: String = "prov-aes-key",
    private val hmacAliasCoin: String = "coin-hmac-key",
    private val hmacAliasProv: String = "prov-hmac-key"
) {
    private val coinFile = File(context.filesDir, "coin.dat")
    private val provFile = File(context.filesDir, "provvisorio.dat")
    private val coinHmac = File(context.filesDir, "coin.hmac")
    private val provHmac = File(context.filesDir, "provvisorio.hmac")

    private val validCoins = mutableListOf<ValidCoin>()
    private val pendingCoins = mutableListOf<PendingCoin>()
    private val prefs: SharedPreferences = context.getSharedPreferences("storage_prefs", Context.MODE_PRIVATE)

    init {
        initKeysIfNeeded()
        initStorage()
        loadAll()
    }

    /**
     * Inizializza le chiavi nel Keystore se non esistono.
     */
    private fun initKeysIfNeeded() {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        genAesKeyIfMissing(ks, aesAliasCoin)
        genAesKeyIfMissing(ks, aesAliasProv)
        genHmacKeyIfMissing(ks, hmacAliasCoin)
        genHmacKeyIfMissing(ks, hmacAliasProv)
    }

    private fun genAesKeyIfMissing(ks: KeyStore, alias: String) {
        if (!ks.containsAlias(alias)) {
            val spec = KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(spec)
                    generateKey()
                }
        }
    }

    private fun genHmacKeyIfMissing(ks: KeyStore, alias: String) {
        if (!ks.containsAlias(alias)) {
            val spec = KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
                .apply { init(spec); generateKey() }
        }
    }

    /**
     * Inizializza i file di storage se il primo avvio.
     */
    private fun initStorage() {
        val isFirstRun = prefs.getBoolean("first_run", true)
        if (isFirstRun) {
            encryptAndProtect(ByteArray(0), coinFile, coinHmac, aesAliasCoin, hmacAliasCoin)
            encryptAndProtect(ByteArray(0), provFile, provHmac, aesAliasProv, hmacAliasProv)
            prefs.edit().putBoolean("first_run", false).apply()
        }
    }

    /**
     * Carica tutte le monete da disco in memoria.
     * Un file che non supera la verifica HMAC non viene caricato.
     */
    private fun loadAll() {
        validCoins.clear()
        pendingCoins.clear()

        String(if (verifyIntegrity(coinFile, coinHmac, hmacAliasCoin)) decryptWithoutVerify(coinFile, aesAliasCoin) else ByteArray(0))
            .takeIf { it.isNotBlank() }
            ?.lines()
            ?.forEach {
                val (id, data) = it.split("||", limit = 2)
                validCoins.add(ValidCoin(id.toLong(), data))
            }

        String(if (verifyIntegrity(provFile, provHmac, hmacAliasProv)) decryptWithoutVerify(provFile, aesAliasProv) else ByteArray(0))
            .takeIf { it.isNotBlank() }
            ?.lines()
            ?.forEach {
                val (id, old, new, hash) = it.split("||", limit = 4)
                pendingCoins.add(PendingCoin(id.toLong(), old, new, hash))
            }
    }

    /**
     * Decifra il file senza verifica HMAC.
     */
    private fun decryptWithoutVerify(file: File, aesAlias: String): ByteArray {
        val combined = file.readBytes()
        val iv = combined.copyOfRange(0, 16)
        val ct = combined.copyOfRange(16, combined.size)

        return Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
            init(Cipher.DECRYPT_MODE, keyFromKeystore(aesAlias), IvParameterSpec(iv))
        }.doFinal(ct)
    }

    /**
     * Cifra i dati e salva anche il relativo HMAC.
     */
    private fun encryptAndProtect(
        plain: ByteArray, outFile: File, outHmac: File, aesAlias: String, hmacAlias: String,
    ) {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
            init(Cipher.ENCRYPT_MODE, keyFromKeystore(aesAlias))
        }
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plain)
        outFile.writeBytes(iv + ciphertext)

        val mac = Mac.getInstance("HmacSHA256").apply { init(keyFromKeystore(hmacAlias)) }
        val tag = mac.doFinal(iv + ciphertext)
        outHmac.writeBytes(tag)
    }

    /**
     * Verifica HMAC e decifra.
     */
    private fun decryptAndVerify(
        inFile: File, hmacFile: File, aesAlias: String, hmacAlias: String,
    ): ByteArray {
        if (!verifyIntegrity(inFile, hmacFile, hmacAlias)) throw SecurityException("HMAC mismatch on decrypt")
        val combined = inFile.readBytes()
        val iv = combined.copyOfRange(0, 16)
        val ct = combined.copyOfRange(16, combined.size)

        return Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
            init(Cipher.DECRYPT_MODE, keyFromKeystore(aesAlias), IvParameterSpec(iv))
        }.doFinal(ct)
    }

    /**
     * Verifica l'integrità del file rispetto al suo HMAC.
     * @return true se l'HMAC coincide con quello salvato
     */
    fun verifyIntegrity(file: File, hmacFile: File, hmacAlias: String): Boolean {
        if (!file.exists() || !hmacFile.exists()) return false

        val mac = Mac.getInstance("HmacSHA256").apply { init(keyFromKeystore(hmacAlias)) }
        val computed = mac.doFinal(file.readBytes())
        val expected = hmacFile.readBytes()
        return computed.size == expected.size && computed.indices.all { computed[it] == expected[it] }
    }

    /**
     * Salva monete valide in coin.dat.
     */
    private fun saveValidCoins() {
        val data = validCoins.joinToString("\n") { "${it.id}||${it.fileData}" }.toByteArray()
        encryptAndProtect(data, coinFile, coinHmac, aesAliasCoin, hmacAliasCoin)
    }

    /**
     * Salva monete in attesa in provvisorio.dat.
     */
    private fun savePendingCoins() {
        val data =
            pendingCoins.joinToString("\n") { "${it.id}||${it.fileOld}||${it.fileNew}||${it.hashNew}" }
                .toByteArray()
        encryptAndProtect(data, provFile, provHmac, aesAliasProv, hmacAliasProv)
    }

    // ——— METODI DI GESTIONE ———

    /**
     * Aggiunge nuove monete valide.
     */
    fun appendValidCoins(newOnes: List<ValidCoin>) {
        validCoins += newOnes; saveValidCoins()
    }

    /**
     * Inserisce nuove monete in testa alla lista pending.
     */
    fun prependPendingCoins(newOnes: List<PendingCoin>) {
        pendingCoins.addAll(0, newOnes); savePendingCoins()
    }

    fun appendPendingCoins(newOnes: List<PendingCoin>) {
        pendingCoins += newOnes; savePendingCoins()
    }

    fun takePending(n: Int): List<PendingCoin> = pendingCoins.take(n)
    fun getCoinCount(): Int = validCoins.size
    fun getProvCount(): Int = pendingCoins.size

    /**
     * Rimuove e restituisce le prime [n] monete pending.
     */
    fun getAndRemovePending(n: Int): List<PendingCoin> {
        val batch = pendingCoins.take(n)
        pendingCoins.subList(0, batch.size).clear()
        savePendingCoins()
        return batch
    }

    /**
     * Crea un testo da inviare per la redeem.
     */
    fun createRedeemContent(n: Int): String =
        takePending(n).joinToString("\n") { "${it.id}//${it.fileOld}//${it.hashNew}" }

    /**
     * Applica la verifica ricevuta spostando da pending a valid.
     */
    fun applyVerification(confirmedIds: List<Long>) {
        val confirmed = pendingCoins.filter { it.id in confirmedIds }
        appendValidCoins(confirmed.map { ValidCoin(it.id, it.fileNew) })
        pendingCoins.removeAll(confirmed)
        savePendingCoins()
    }

    /**
     * Esegue backup dei file .dat e .hmac su disco con suffisso ".bak".
     */
    fun backupFile(type: StorageType) {
        when (type) {
            StorageType.COIN -> {
                coinFile.copyTo(File(coinFile.parent, "${coinFile.name}.bak"), overwrite = true)
                coinHmac.copyTo(File(coinHmac.parent, "${coinHmac.name}.bak"), overwrite = true)
            }

            StorageType.PENDING -> {
                provFile.copyTo(File(provFile.parent, "${provFile.name}.bak"), overwrite = true)
                provHmac.copyTo(File(provHmac.parent, "${provHmac.name}.bak"), overwrite = true)
            }
        }
    }

    /**
     * Rigenera tutte le chiavi AES e HMAC, reinserisce dati nei file cifrati.
     */
    fun rotateKeys() {
        val coinPlain = decryptAndVerify(coinFile, coinHmac, aesAliasCoin, hmacAliasCoin)
        val provPlain = decryptAndVerify(provFile, provHmac, aesAliasProv, hmacAliasProv)

        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        listOf(aesAliasCoin, aesAliasProv, hmacAliasCoin, hmacAliasProv).forEach {
            if (ks.containsAlias(it)) ks.deleteEntry(it)
        }

        initKeysIfNeeded()
        encryptAndProtect(coinPlain, coinFile, coinHmac, aesAliasCoin, hmacAliasCoin)
        encryptAndProtect(provPlain, provFile, provHmac, aesAliasProv, hmacAliasProv)
    }

    /**
     * Recupera una chiave dal Keystore.
     */
    private fun keyFromKeystore(alias: String): SecretKey =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey(alias, null) as SecretKey

    fun reloadStorage() {
        loadAll()
    }

    fun removeValidCoins(ids: List<Long>) {
        val toKeep = validCoins.filter { it.id !in ids }
        validCoins.clear()
        validCoins.addAll(toKeep)
        saveValidCoins()
    }

    fun isCoinStorageIntact(): Boolean {
        return try {
            verifyIntegrity(coinFile, coinHmac, hmacAliasCoin)
        } catch (e: Exception) {
            false
        }
    }

    fun isPendingStorageIntact(): Boolean {
        return try {
            verifyIntegrity(provFile, provHmac, hmacAliasProv)
        } catch (e: Exception) {
            false
        }
    }

    fun getAllValidCoins(): List<ValidCoin> = validCoins.toList()

    fun getAllPendingCoins(): List<PendingCoin> = pendingCoins.toList()

    companion object {
        /**
         * Verifica che una stringa rappresenti una sequenza valida di seed.
         * Formato atteso: coppie `id//seed` separate da `//` (es. `123//abcd...1234//456//ef...5678//`),
         * con id positivo e seed lungo [seedLength].
         * @return true se valido
         */
        fun isValidSeedStructure(input: String, seedLength: Int = 64): Boolean {
            val parts = input.split("//").map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size < 2 || parts.size % 2 != 0) return false
            return parts.chunked(2).all { (id, seed) ->
                id.toLongOrNull()
                    ?.takeIf { it > 0 } != null && seed.length == seedLength
            }

        }
    }
}
