/*
 * Reads coin id and seed pairs from scanned QR text, gives each coin a fresh random seed and its
 * SHA-256 hash, and stores them as pending coins. onCreate starts the scan, and onActivityResult
 * hands the text to processPayload. processPayload validates and parses it, then writes storage on
 * a background thread before finishing. Invalid or empty input ends the same way as success, with
 * a toast and finish.
 */
package com.example.bttextapp

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.PendingCoin
import com.example.bttextapp.utils.CounterManager
import com.google.zxing.integration.android.IntentIntegrator
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlin.random.asKotlinRandom

/**
 * Because startInput is protected open, a subclass can replace the camera scan and call
 * processPayload with text from another source.
 */
open class ReceiveQrActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startInput()
    }

    // Kamera ile QR oku
    protected open fun startInput() {
        IntentIntegrator(this)
            .setPrompt("Scan the OFCnet QR code")
            .setOrientationLocked(false)
            .setBeepEnabled(true)
            .initiateScan()
    }

    // Kamera tarama sonucu
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super; a scan with no contents closes the activity.
        val scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (scan != null) {
            val payload = scan.contents
            if (payload.isNullOrBlank()) {
                Toast.makeText(this, "No QR code detected", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            processPayload(payload)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // QR içeriğini "id//seed" çiftlerine ayır
    protected fun processPayload(payload: String) {
        val chunks: List<String> = payload.split("//")

        // Chunks must come in pairs: "5//abc//7//def" splits into four chunks, giving (5, abc) and
        // (7, def), while "5//abc//7" gives three and is rejected.
        if (chunks.size < 2 || chunks.size % 2 != 0) {
            Toast.makeText(this, "Invalid QR format", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The whole payload must also pass the storage's seed structure check before anything is
        // parsed.
        if (!FileCoinStorage.isValidSeedStructure(payload)) {
            Toast.makeText(this, "Invalid QR format", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // --- Parse chunks
        val pending: MutableList<PendingCoin> = ArrayList()
        var idx = 0
        while (idx < chunks.size) {
            val coinId = chunks[idx].toLongOrNull()
            val oldSeed = chunks[idx + 1]
            // A pair with a non-numeric id is skipped rather than rejecting the payload, so the
            // import count can be lower than the pair count.
            if (coinId != null) {
                val newSeed = generateSeed()
                val seedHash = sha256Hex(newSeed)
                pending.add(
                    PendingCoin(
                        coinId,
                        oldSeed,
                        newSeed,
                        seedHash
                    )
                )
            }
            idx += 2
        }

        // Reached when every id failed to parse.
        if (pending.isEmpty()) {
            Toast.makeText(this, "QR code contains no valid data", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // --- Storage & verifier
        thread {
            // The file write, counter change and verifier trigger run off the UI thread in that
            // order, and finish runs only after they return.
            val storage = FileCoinStorage(this)
            storage.appendPendingCoins(pending)
            CounterManager.adjustProv(pending.size)
            Verifier.triggerManual(this)
            runOnUiThread {
                Toast.makeText(
                    this,
                    "Imported ${pending.size} coins from QR",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    // Rastgele 64 hex karakterli seed üretir
    private fun generateSeed(): String {
        // Draws 64 characters from 16 hex digits using a SecureRandom source, 4 bits per
        // character, 256 bits in all.
        val chars = "0123456789abcdef"
        val rnd = SecureRandom().asKotlinRandom()
        val sb = StringBuilder()
        var i = 0
        while (i < 64) {
            sb.append(chars.random(rnd))
            i++
        }
        return sb.toString()
    }

    // Metnin SHA-256 özetini hex olarak döndürür
    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray encodes the text as UTF-8 by default.
        val bytes = digest.digest(text.toByteArray())
        val sb = StringBuilder()
        for (b in bytes) {
            // Masking with 0xFF turns a negative byte like -1 into 255, giving "ff"; values under
            // 16 get a leading zero, so 0x0a becomes "0a" and the result is always 64 characters.
            val value = b.toInt() and 0xFF
            val hex = Integer.toHexString(value)
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
        }
        return sb.toString()
    }
}
