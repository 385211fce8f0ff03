/*
 * Main screen that shows the coin and provisional counters, gates every navigation on storage
 * integrity checks, and packs coins into a signed ZIP for sending. onCreate requests permissions,
 * builds two FileCoinStorage instances, runs the one-time database setup and fills both fields
 * from CounterManager, which must be initialized before it is read. The send path runs in this
 * order: check both HMAC files, parse the count, then sendCoins on the IO dispatcher (database
 * integrity, pick coins, prepareZip) and report each outcome on the main thread. State shared
 * across calls is the "initialized" flag in the initPrefs preferences and the fixed file names in
 * cacheDir, which each send overwrites.
 */
package com.example.bttextapp

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.bttextapp.security.DbIntegrityManager
import com.example.bttextapp.security.SecureSqlHelper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    // Preferenze e permessi
    private val PREFS_INIT = "initPrefs"
    /**
     * Permission array handed to the multiple-permission launcher; the apply block appends the
     * connect, scan and advertise entries in every case, so the array always holds six
     * permissions.
     */
    private val perms = mutableListOf(
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_FINE_LOCATION
    ).apply {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
    }.toTypedArray()
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; onCreate only launches it.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // Storage e UI
    private lateinit var storage: FileCoinStorage
    /**
     * fileStorage serves the button HMAC checks, the reload in onResume and the coin list in
     * sendCoins, while storage serves every menu check; both are built from the same context in
     * onCreate.
     */
    private lateinit var fileStorage: FileCoinStorage
    /**
     * etCount is both the coin counter display and the input for how many coins to send: it is
     * refilled with the coin count on create and resume, and the send button parses whatever it
     * holds.
     */
    private lateinit var etCount: EditText
    private lateinit var tvProv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 1) Richiedo i permessi
        permLauncher.launch(perms)

        // 2) Inizializzo storage
        storage = FileCoinStorage(this)
        fileStorage = FileCoinStorage(this)

        // 3) Inizializzo DB/Key-file SOLO alla primissima apertura
        initDBs()

        // 4) UI
        etCount    = findViewById(R.id.editTextMessage)
        tvProv = findViewById(R.id.textViewProvCount)
        val btnReceive= findViewById<Button>(R.id.buttonReceive)

        // inizializzo e mostro i contatori da memoria
        CounterManager.initialize(this)
        // Counters are read from CounterManager, not from the databases, so initialize must come
        // before these get calls.
        etCount.setText(CounterManager.getCoinCount().toString())
        tvProv.setText(CounterManager.getProvCount().toString())

        // ricezione
        btnReceive.setOnClickListener {
            // Each data file is checked against its own HMAC file under its own key label; if
            // either check fails, the receive screen is not opened.
            val okCoin = fileStorage.verifyIntegrity(File(filesDir, "coin.dat"), File(filesDir, "coin.hmac"), "coin-hmac-key")
            val okProv = fileStorage.verifyIntegrity(File(filesDir, "provvisorio.dat"), File(filesDir, "provvisorio.hmac"), "prov-hmac-key")

            if (!okCoin || !okProv) {
                Toast.makeText(this, "Storage integrity compromised", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, ReceiveActivity::class.java))
        }

        // invio
        val btnSend = findViewById<Button>(R.id.buttonSend)

        btnSend.setOnClickListener {
            val okCoin = fileStorage.verifyIntegrity(File(filesDir, "coin.dat"), File(filesDir, "coin.hmac"), "coin-hmac-key")
            val okProv = fileStorage.verifyIntegrity(File(filesDir, "provvisorio.dat"), File(filesDir, "provvisorio.hmac"), "prov-hmac-key")

            if (!okCoin || !okProv) {
                Toast.makeText(this, "Storage integrity compromised", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // toIntOrNull maps empty, non-numeric or too-large text to null and then 0, so "",
            // "abc", "-3" and "99999999999" all reach the dialog, while "5" goes on to sendCoins.
            val n = etCount.text.toString().toIntOrNull() ?: 0
            if (n <= 0) {
                AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Invalid number")
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .show()
                return@setOnClickListener
            }
            // Returns at once; the send work continues in a coroutine, so the click handler never
            // blocks the main thread.
            sendCoins(n)
        }

    }

    // Funzione pubblica per aggiornare i contatori dall’esterno
    fun refreshCounters() {
        // Same refresh as onResume, for callers outside this activity; it overwrites any number
        // typed into etCount.
        etCount.setText(CounterManager.getCoinCount().toString())
        tvProv.setText(CounterManager.getProvCount().toString())
    }

    override fun onResume() {
        super.onResume()
        // Storage is reloaded every time the activity comes back to the foreground; then both
        // fields are overwritten from CounterManager, which discards a count the user typed but
        // did not send.
        fileStorage.reloadStorage()

        etCount.setText(CounterManager.getCoinCount().toString())
        tvProv.setText(CounterManager.getProvCount().toString())
    }

    private fun getProvCount(): Int {
        val dbHelper = SecureSqlHelper(this, "provvisorio.db")
        val db = dbHelper.readableDatabase
        val list = dbHelper.getAllProv(db)
        db.close()
        return list.size
    }

    // Inizializza il database SQLite "coin.db" se non già fatto
    private fun initDBs() {
        // The flag is set to true only after DbIntegrityManager.initialize succeeds in the
        // background, so a failure, a cancelled coroutine or a process death repeats the whole
        // setup, including opening coin.db, on the next onCreate.
        val prefs = getSharedPreferences(PREFS_INIT, MODE_PRIVATE)
        val already = prefs.getBoolean("initialized", false)

        if (!already) {
            // crea coin.db
            SecureSqlHelper(this, "coin.db").writableDatabase.close()

            // avvia in background la creazione dei file hmac
            lifecycleScope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher within lifecycleScope, so destroying the activity
                // cancels it and leaves the flag false for a retry.
                val ok = DbIntegrityManager.initialize(this@MainActivity, "coin.db")
                if (ok) {
                    prefs.edit().putBoolean("initialized", true).apply()
                } else {
                    Log.e("MainActivity", "Errore inizializzazione HMAC coin.db")
                }
            }
        }
    }

    // Genera un coin con ID random e dati esadecimali
    private fun generaInCoinDb() {
        val dbHelper = SecureSqlHelper(this, "coin.db")
        val db = dbHelper.writableDatabase

        // genera 64 caratteri esadecimali
        fun randomHex(): String = (1..64)
            .joinToString(separator = "") {
                val hexDigits = "0123456789abcdef"
                hexDigits[kotlin.random.Random.nextInt(hexDigits.length)].toString()
            }

        // ID random esteso
        val coinId = kotlin.random.Random.nextLong(1L, Long.MAX_VALUE)
        val data   = randomHex()

        dbHelper.insertCoin(db, coinId, data)

        // chiudi il database
        db.close()
    }

    // Conta il numero di coin in coin.db
    private fun getCountCoin(): Int {
        val dbHelper = SecureSqlHelper(this, "coin.db")
        val db     = dbHelper.readableDatabase
        val count  = dbHelper.countCoins(db)
        db.close()
        return count
    }

    // Estrai i coin da coin.db (restituisce fino a n coin)
    private fun extractFromCoinDb(n: Int): List<Coin> {
        val dbHelper = SecureSqlHelper(this, "coin.db")
        val db     = dbHelper.readableDatabase
        val raw    = dbHelper.getAllCoins(db)
        db.close()

        return raw.take(n).map { (id, data) -> Coin(id, data) }
    }

    // Stampa a capo tutti i coin in coin.db
    private fun readCoinDb(): String {
        val dbHelper = SecureSqlHelper(this, "coin.db")
        val db = dbHelper.readableDatabase
        val list = dbHelper.getAllCoins(db)
        db.close()

        return list.joinToString(separator = "\n") { (id, data) ->
            "id=$id → $data"
        }.ifBlank { "<vuoto>" }
    }

    // Stampa a capo tutti i record in provvisorio.db
    private fun readProvDb(): String {
        val dbHelper = SecureSqlHelper(this, "provvisorio.db")
        val db = dbHelper.readableDatabase
        val list = dbHelper.getAllProv(db)
        db.close()

        return list.joinToString(separator = "\n") { rec ->
            val id      = rec["id"]
            val fileOld = rec["file_old"]
            val fileNew = rec["file_new"]
            val hash    = rec["hash_new"]
            "id=$id old=$fileOld new=$fileNew hash=$hash"
        }.ifBlank { "<vuoto>" }
    }

    // Invia i primi n coin come ZIP “redeem.zip” --------------
    private fun sendCoins(n: Int) {
        // Each early exit first shows its message through withContext(Main) and then returns from
        // the launch, so one run shows exactly one outcome.
        lifecycleScope.launch(Dispatchers.IO) {
            // Verifica integrità dei coin
            if (!DbIntegrityManager.verifyIntegrity(this@MainActivity)) {
                withContext(Dispatchers.Main) {
                    showIntegrityError(this@MainActivity)
                }
                return@launch
            }

            // take(n) caps the count at what exists: asking for 5 with 3 valid coins sends 3, and
            // asking for 2 of 10 sends the first 2 in the order getAllValidCoins returns.
            val validCoins = fileStorage.getAllValidCoins().take(n).map { coin ->
                Coin(coin.id, coin.fileData)
            }

            // Ends here before any file is written when no valid coin is available.
            if (validCoins.isEmpty()) {
                withContext(Dispatchers.Main) {
                    showNoCoins(this@MainActivity)
                }
                return@launch
            }

            try {
                val zipFile = prepareZip(validCoins)

                // Checked after the ZIP stream is closed, so a missing file is reported instead of
                // a success.
                if (!zipFile.exists()) {
                    withContext(Dispatchers.Main) {
                        showZipMissing(this@MainActivity, zipFile)
                    }
                    return@launch
                }

                // Successo
                withContext(Dispatchers.Main) {
                    // Coin ids are passed as a LongArray in the same order as the entries in
                    // coins.txt.
                    showSuccess(this@MainActivity, zipFile, validCoins.map { it.id }.toLongArray())
                }

            } catch (e: Exception) {
                // Covers failures in signing, writing or zipping; because prepareZip deletes its
                // three text files only after the ZIP is closed, an exception can leave them in
                // cacheDir.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showError(this@MainActivity, e)
                }
            }
        }
    }

    /**
     * Writes coins.txt, signature.asc and pubkey.asc to cacheDir, copies them as flat entries into
     * redeem.zip (replacing any earlier one), deletes the three text files and returns the ZIP.
     */
    private fun prepareZip(coins: List<Coin>): File {
        val pgp = PgpHelper(this)

        // Testo, firma e chiave pubblica
        val content = coins.joinToString("\n") { "id=${it.id}//file=${it.file}" }
        val coinsFile = File(cacheDir, "coins.txt").apply {
            writeText(content)
        }
        val sigFile = File(cacheDir, "signature.asc").apply {
            // The signature is made over the same string written to coins.txt, and writeText
            // encodes both in UTF-8 by default.
            writeText(pgp.signText(content))
        }
        val pubkeyFile = File(cacheDir, "pubkey.asc").apply {
            writeText(pgp.exportPublicKey())
        }

        val zipFile = File(cacheDir, "redeem.zip")
        // use closes the ZIP stream even if an entry fails; each entry is named by its bare file
        // name, so the archive holds three entries at its top level.
        ZipOutputStream(FileOutputStream(zipFile)).use { zs ->
            for (f in listOf(coinsFile, sigFile, pubkeyFile)) {
                zs.putNextEntry(ZipEntry(f.name))
                FileInputStream(f).use { it.copyTo(zs) }
                zs.closeEntry()
            }
        }

        // Deleted only after the ZIP is closed, since the copy loop reads each file.
        coinsFile.delete()
        sigFile.delete()
        pubkeyFile.delete()

        return zipFile
    }

    // --- MENU ------------------------------------
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Each branch returns true whether or not the target opens, so a blocked action still counts
     * as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.menu_send_email -> {
                // Most actions check only coin storage; only verification also requires pending
                // storage.
                if (storage.isCoinStorageIntact()) {
                    startActivity(Intent(this, EmailSendActivity::class.java))
                } else {
                    Toast.makeText(this, "coin.dat is corrupted: unable to send coins", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_export_disk -> {
                // Verifica integrità prima di procedere
                if (storage.isCoinStorageIntact()) {
                    startActivity(Intent(this, ExportToDiskActivity::class.java))
                } else {
                    Toast.makeText(this, "coin.dat is corrupted: unable to export coins", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_import_payment -> {
                // Verifica integrità prima di procedere
                if (storage.isCoinStorageIntact()) {
                    startActivity(Intent(this, ImportPaymentActivity::class.java))
                } else {
                    Toast.makeText(this, "coin.dat is corrupted: unable to import payment", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_export_qr -> {
                if (storage.isCoinStorageIntact()) {
                    startActivity(Intent(this, ExportQrActivity::class.java))
                } else {
                    Toast.makeText(this, "coin.dat is corrupted: unable to export coins", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_receive_qr -> {

                // Verifica integrità prima di procedere
                if (storage.isCoinStorageIntact()) {
                    startActivity(Intent(this, ReceiveQrActivity::class.java))
                } else {
                    Toast.makeText(this, "coin.dat is corrupted: unable to proceed", Toast.LENGTH_LONG).show()
                }
                return true
            }

            R.id.menu_verify_coins -> {
                // Both checks run before the combined test, so each storage is always checked,
                // even when the first result is false.
                val coinIntegrity = storage.isCoinStorageIntact()
                val provIntegrity = storage.isPendingStorageIntact()

                if (coinIntegrity && provIntegrity) {
                    // Manual verification runs only when both coin and pending storage report
                    // intact.
                    Verifier.triggerManual(this)
                } else {
                    Toast.makeText(this, "Corrupted storage: cannot proceed with verification", Toast.LENGTH_LONG).show()
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
