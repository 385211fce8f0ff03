/*
 * Lets the user pick how many coins to hand on, then delivers the first ones that storage returns.
 * Here they go into a document the user creates; EmailSendActivity overrides deliver and reuses
 * payloadOf and removeCoins. deliver only records the count and opens the picker. The result
 * callback rebuilds the payload from storage with that count and writes it. Only after the write
 * succeeds does it remove the coins and finish, so a cancelled picker or a failed write leaves
 * coin.dat and the counter unchanged.
 */
package com.example.bttextapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager

/**
 * Writes the chosen coins, as the payload `id//seed//id//seed` of the QR export, to a file the
 * user picks, then removes them from coin.dat and the counter.
 */
open class ExportToDiskActivity : AppCompatActivity() {
    private lateinit var fileStorage: FileCoinStorage
    private lateinit var etCount: EditText
    /**
     * Set by deliver and read in the picker callback, which runs later and gets no count of its
     * own.
     */
    private var chosenCount = 0

    private val createFileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null) return@registerForActivityResult
        val (payload, ids) = payloadOf(chosenCount)
        try {
            // A null stream is turned into an exception, so it takes the same failure path as a
            // write error and the coins stay.
            contentResolver.openOutputStream(uri)?.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                ?: throw Exception("Cannot open output stream")
        } catch (e: Exception) {
            Toast.makeText(this, "Save failed: ${e.message}", Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        removeCoins(ids)
        Toast.makeText(this, "${ids.size} coins exported", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_coins)
        fileStorage = FileCoinStorage(this)
        val available = fileStorage.getAllValidCoins().size
        findViewById<TextView>(R.id.tvAvailable).text = "Available coins: $available"
        etCount = findViewById(R.id.etCount)
        etCount.setText(if (available >= 1) "1" else "0")
        // The count only changes when coins leave, and the screen finishes then.
        findViewById<Button>(R.id.btnExport).setOnClickListener {
            if (available <= 0) {
                Toast.makeText(this, "No available coins", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The count is clamped to between 1 and the smaller of available and 10: with 3
            // available, 25 gives 3, and 0 or non-numeric text gives 1. The check above keeps that
            // upper bound at least 1.
            deliver((etCount.text.toString().toIntOrNull() ?: 1).coerceIn(1, minOf(available, 10)))
        }
    }

    /** Hands on the first [n] coins; here, through a file that the user creates. */
    protected open fun deliver(n: Int) {
        chosenCount = n
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/plain"
            putExtra(Intent.EXTRA_TITLE, "coins_${System.currentTimeMillis()}.txt")
        }.also(createFileLauncher::launch)
    }

    /**
     * Returns the payload together with the ids it contains, so removal drops exactly the coins
     * that were written.
     */
    protected fun payloadOf(n: Int): Pair<String, List<Long>> {
        val coins = fileStorage.getAllValidCoins().take(n)
        return coins.joinToString("//") { "${it.id}//${it.fileData}" } to coins.map { it.id }
    }

    protected fun removeCoins(ids: List<Long>) {
        fileStorage.removeValidCoins(ids)
        CounterManager.adjustCoin(-ids.size)
    }
}
