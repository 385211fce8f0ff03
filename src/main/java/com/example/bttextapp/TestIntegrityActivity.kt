/*
 * Provides a manual test screen for the coin storage's integrity checks. One button rewrites the
 * encrypted coin.dat with 100 extra bogus coin lines and leaves coin.hmac untouched. Another
 * recomputes coin.hmac over the current file, and the rest display the stored HMAC and the valid
 * and pending coins that FileCoinStorage reports. The two file-changing handlers run on
 * Dispatchers.IO inside lifecycleScope and switch to the main thread only to touch views. All
 * output goes to the single tvCoins view, which some buttons overwrite and others append to, so
 * the order of presses decides what is shown.
 */
package com.example.bttextapp

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.bttextapp.storage.FileCoinStorage
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestIntegrityActivity : AppCompatActivity() {

    private lateinit var fileStorage: FileCoinStorage

    private lateinit var btnAddCoin: Button
    private lateinit var btnUpdateHmac: Button
    private lateinit var btnReadHmac: Button
    private lateinit var btnShowCoins: Button
    private lateinit var btnShowProv: Button
    /**
     * Shared output view: the inject and show-coins handlers replace its text, while the HMAC and
     * pending handlers append to it.
     */
    internal lateinit var tvCoins: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_integrity)
        fileStorage = FileCoinStorage(this)

        btnAddCoin    = findViewById(R.id.btnAddCoin)
        btnUpdateHmac = findViewById(R.id.btnUpdateMac)
        btnReadHmac   = findViewById(R.id.btnReadHmac)
        btnShowCoins  = findViewById(R.id.btnShowCoins)
        btnShowProv      = findViewById(R.id.button_show_prov_db)
        tvCoins       = findViewById(R.id.tvCoins)


        // INJECT 100 CORRUPTED COINS (INTERNAL STORAGE)
        btnAddCoin.setOnClickListener {

            // The coroutine is cancelled with the activity's lifecycle. Any failure below is
            // caught and shown as a toast, such as a missing coin.dat, a file shorter than the IV,
            // an absent key or a padding error on decrypt.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val currentFile = File(filesDir, "coin.dat")

                    // === 1) DECRYPT ===
                    val raw = currentFile.readBytes()
                    // Expects the file to be a 16-byte IV (one AES block) followed by ciphertext,
                    // the same layout written back at the end of this handler.
                    val iv = raw.copyOfRange(0, 16)
                    val encrypted = raw.copyOfRange(16, raw.size)

                    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    // If the alias is missing, getKey returns null and the cast throws, which the
                    // catch below reports.
                    val secretKey = keyStore.getKey("coin-aes-key", null) as SecretKey

                    val decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                    decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))

                    val decrypted = decryptCipher.doFinal(encrypted)

                    // === 2) CONVERT TO STRING (LIST SAFE) ===
                    val contentString = decrypted.toString(Charsets.UTF_8)

                    // Split into lines (one coin per line)
                    val lines = contentString
                        .lines()
                        .filter { it.isNotBlank() }
                        .toMutableList()

                    // === 3) ADD 100 BAD COINS (random lowercase hex) ===
                    val baseID = System.currentTimeMillis()

                    // Each line is inserted at index 0, so the fakes land before the existing
                    // coins in reverse order. With a baseID of 1000, the file starts 1099, 1098 …
                    // 1000 and then the original lines. Two presses less than 100 ms apart produce
                    // overlapping ids.
                    repeat(100) { index ->
                        val fakeId = (baseID + index).toString()

                        // BAD HASH (64 random hex chars, not matching the coin)
                        val badHash = generateHexString(64)

                        // FORMAT FINTO COMPATIBILE: "id||hash"
                        val coinString = "$fakeId||$badHash"

                        lines.add(0, coinString)
                    }

                    // === 4) REBUILD FILE ===
                    val newPlain = lines.joinToString("\n").toByteArray(Charsets.UTF_8)

                    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                    // Initialising without an IV lets the provider generate a fresh random one,
                    // which is read back from cipher.iv and stored as the prefix the decrypt step
                    // expects.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey)

                    val newIV = cipher.iv
                    val newEncrypted = cipher.doFinal(newPlain)

                    // coin.hmac is not rewritten here, so it still holds the MAC of the previous
                    // file bytes and no longer matches; the new IV alone already changes the
                    // bytes.
                    currentFile.writeBytes(newIV + newEncrypted)

                    // === 5) UI UPDATE ===
                    withContext(Dispatchers.Main) {
                        // Shows the decrypted lines, including the injected ones, replacing the
                        // view's earlier text.
                        tvCoins.text = lines.joinToString("\n")
                        Toast.makeText(
                            this@TestIntegrityActivity,
                            "100 corrupted coins injected (HMAC intact)",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TestIntegrityActivity,
                            "Errore injection: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }


        // AGGIORNA MANUALMENTE L'HMAC
        btnUpdateHmac.setOnClickListener {
            // Recomputes the HMAC of coin.dat and reports the outcome on the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // 1) Read coin.dat from internal storage
                    val coinBytes = File(filesDir, "coin.dat").readBytes()

                    // 2) Load your existing HMAC key from Keystore
                    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    val hmacKey = ks.getKey("coin-hmac-key", null) as SecretKey

                    // 3) Compute HMAC-SHA256(coinBytes)
                    val mac = Mac.getInstance("HmacSHA256").apply { init(hmacKey) }
                    // The MAC covers the whole file as stored, IV prefix plus ciphertext, not the
                    // plaintext. The raw 32-byte result then becomes coin.hmac, so it matches the
                    // current coin.dat again.
                    val computed = mac.doFinal(coinBytes)

                    // 4) Overwrite coin.hmac
                    File(filesDir, "coin.hmac").writeBytes(computed)

                    // Shows the confirmation toast after the HMAC was rewritten
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TestIntegrityActivity,
                            "HMAC aggiornato correttamente",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } catch (e: Exception) {
                    // Shows the error toast when the HMAC update failed
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@TestIntegrityActivity,
                            "Errore aggiornamento HMAC: ${e.localizedMessage}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }


        // READ HMAC
        btnReadHmac.setOnClickListener {
            // Reads the file on the main thread.
            val hmacFile = java.io.File(filesDir, "coin.hmac")
            val bytes = if (hmacFile.exists()) hmacFile.readBytes() else byteArrayOf()
            // Two lowercase hex characters per byte, so a 32-byte HMAC shows as 64 characters. A
            // missing file yields an empty string, displayed as n/d.
            val hex = bytes.joinToString("") { "%02x".format(it) }
            tvCoins.append("\n\nHMAC stored:\n${hex.ifEmpty { "n/d" }}")
        }


        // SHOW ALL COINS
        btnShowCoins.setOnClickListener {
            // Runs on the main thread; which coins count as valid is decided entirely by
            // FileCoinStorage.
            val coins = fileStorage.getAllValidCoins()
            tvCoins.text =
                if (coins.isEmpty())
                    "No coins stored"
                else
                    coins.joinToString("\n") { coin ->
                        "${coin.id}   ${coin.fileData}"
                    }
        }


        btnShowProv.setOnClickListener {
            val pend = fileStorage.getAllPendingCoins()
            val txt = if (pend.isEmpty()) "<empty>" else pend.joinToString("\n") {
                "id=${it.id} old=${it.fileOld} new=${it.fileNew} hash=${it.hashNew}"
            }
            // Appends, so repeated presses accumulate pending listings below the current text.
            tvCoins.append("\n\nPending:\n$txt")
        }
    }

    /**
     * Each character is drawn independently from the 16 hex digits using Kotlin's default Random.
     * A length of 64 matches the shape of a SHA-256 hex digest without being one, and a length of
     * 0 returns an empty string.
     */
    private fun generateHexString(length: Int): String {
        val hexChars = "0123456789abcdef"
        return buildString {
            repeat(length) { append(hexChars.random()) }
        }
    }

    companion object {
        private const val TAG = "TestIntegrityActivity"
    }
}
