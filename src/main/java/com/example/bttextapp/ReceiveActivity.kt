/*
 * Runs a one-shot Bluetooth RFCOMM server. It accepts a single sender, swaps public keys, runs
 * mutual APK checks, then reads one encrypted zip and stores the coins listed in its coins.txt.
 * onCreate obtains BLUETOOTH_CONNECT before startServer is called. All socket work runs on a
 * background thread that posts dialogs and spinner changes back through runOnUiThread. Each
 * length-prefixed block on the wire is a four-byte int followed by that many bytes, so the sender
 * must write the same fields in the same order. Any failure ends in an error dialog; success shows
 * a dialog whose OK finishes the activity.
 */
package com.example.bttextapp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.bttextapp.security.ApkAuthHelper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.ValidCoin
import com.example.bttextapp.utils.CounterManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipFile

/**
 * Bluetooth receiver:
 *
 *   • exchanges public keys and authenticates the sender's APK
 *   • receives a PGP-encrypted zip containing coins.txt
 *   • appends the parsed coins to coin.dat as valid coins
 */
class ReceiveActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ReceiveActivity"
        private val APP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Both are set in onCreate before startServer can run, so the worker thread can use them
     * directly.
     */
    private lateinit var spinner      : ProgressBar
    private lateinit var fileStorage  : FileCoinStorage

    /* ----------------------------------------------------------- */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)
        spinner     = findViewById(R.id.spinner)
        fileStorage = FileCoinStorage(this)

        /* Bluetooth permission */
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED) {

            // When the permission is missing, the server starts only from this callback after the
            // user grants it; a denial closes the activity.
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted -> if (granted) startServer() else finish() }
                .launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else startServer()
    }

    /* ----------------------------------------------------------- */
    private fun startServer() {
        runOnUiThread { spinner.visibility = View.VISIBLE }

        // Blocking accept and reads run off the UI thread; only one connection is served, since
        // the server socket is closed in finally after the first exchange.
        Thread {
            var serverSock : BluetoothServerSocket? = null
            var sock       : BluetoothSocket?       = null

            try {
                val pgp        = PgpHelper(this)
                val adapter    = BluetoothAdapter.getDefaultAdapter()
                serverSock     = adapter.listenUsingRfcommWithServiceRecord(
                    "BTCoin", APP_UUID
                )
                // accept blocks with no timeout until one sender connects.
                sock           = serverSock.accept()
                Log.i(TAG, "Connection accepted")

                val input  = DataInputStream(sock.getInputStream())
                val output = DataOutputStream(sock.getOutputStream())

                /* 1) sender public key */
                val keyLen = input.readInt()
                // The length comes from the peer; readExactly rejects a negative value and throws
                // EOFException if the stream ends early, e.g. keyLen 1200 with only 800 bytes
                // sent.
                val keyBuf = ByteArrayOutputStream()
                    .also { readExactly(input, keyLen, it) }.toByteArray()
                pgp.importPublicKey(keyBuf.toString(Charsets.UTF_8))
                Log.d(TAG, "Sender public key received ($keyLen bytes)")

                /* 2) our public key */
                pgp.exportPublicKey().toByteArray().let { arr ->
                    output.writeInt(arr.size); output.write(arr); output.flush()
                    Log.d(TAG, "Receiver public key sent (${arr.size} bytes)")
                }

                /* 3) APK auth */
                if (!ApkAuthHelper
                        .verifyPeer(input, output, this@ReceiveActivity)) {
                    // This side checks the sender first and only then answers the sender's
                    // challenge, so the sender must run the opposite order; a failure returns from
                    // the thread after closing both sockets, and finally still hides the spinner.
                    showError("Sender APK verification failed")
                    sock.close(); serverSock.close(); return@Thread
                }
                Log.d(TAG, "verifyPeer OK")

                if (!ApkAuthHelper
                        .respondToPeer(input, output, this@ReceiveActivity)) {
                    showError("Response to sender\u2019s challenge failed")
                    sock.close(); serverSock.close(); return@Thread
                }
                Log.d(TAG, "respondToPeer OK")

                /* 4) encrypted payload */
                val encLen = input.readInt()

                // Random names keep repeated receives from colliding in cacheDir.
                val gpg = File(cacheDir, "in_${UUID.randomUUID()}.gpg")
                FileOutputStream(gpg).use { readExactly(input, encLen, it) }
                Log.d(TAG, "PGP file received ($encLen bytes)")

                val zip = File(cacheDir, "redeem_${UUID.randomUUID()}.zip")
                // decryptFile reports failure by returning false, which is turned into an
                // exception so the catch block shows the error dialog.
                if (!pgp.decryptFile(gpg, zip)) throw Exception("PGP decryption failed")
                Log.d(TAG, "File decrypted")

                // The first entry whose name ends in coins.txt is copied here, so a nested path
                // such as data/coins.txt also matches; a zip without one throws.
                val coinsFile = File(cacheDir, "coins.txt")
                ZipFile(zip).use { it.entries().asSequence()
                    .firstOrNull { e -> e.name.endsWith("coins.txt") }
                    ?.let { e -> it.getInputStream(e).use { ins ->
                        FileOutputStream(coinsFile).use { out -> ins.copyTo(out) }
                    }} ?: throw Exception("coins.txt not found")
                }
                Log.d(TAG, "coins.txt extracted (${coinsFile.length()} bytes)")

                /* 5) parse lines → ValidCoin[] */
                val newCoins = coinsFile.readLines().mapNotNull { line ->
                    val parts = line.split("//")
                    // Each line is split on "//", so "id=42//file=abc" gives ValidCoin(42, "abc");
                    // substringAfter returns the whole part when the prefix is missing, so
                    // "42//abc" yields the same coin, while lines with no "//" or a non-numeric id
                    // are dropped.
                    if (parts.size >= 2) {
                        val id   = parts[0].substringAfter("id=").toLongOrNull() ?: return@mapNotNull null
                        val file = parts[1].substringAfter("file=")
                        ValidCoin(id, file)
                    } else null
                }
                // The temporary files are deleted once the coins are held in memory, before
                // storage is written.
                listOf(gpg, zip, coinsFile).forEach { it.delete() }

                /* 6) save to coin.dat */
                fileStorage.appendValidCoins(newCoins)
                // The counter moves by the number of parsed coins, which is zero when no line
                // parses.
                CounterManager.adjustCoin(newCoins.size)
                Log.d(TAG, "${newCoins.size} coins appended to coin.dat")

                // The dialog cannot be cancelled, so the activity finishes only when OK is
                // pressed.
                runOnUiThread {
                    AlertDialog.Builder(this@ReceiveActivity)
                        .setTitle("Receive Completed")
                        .setMessage("${newCoins.size} records added to storage")
                        .setPositiveButton("OK") { _, _ -> finish() }
                        .setCancelable(false).show()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error in ReceiveActivity", e)
                showError("${e::class.java.simpleName}: ${e.message}")
            } finally {
                // The early-return paths may already have closed these sockets; an IOException
                // from a second close is swallowed.
                try { sock?.close()       } catch (_: IOException) {}
                try { serverSock?.close() } catch (_: IOException) {}
                runOnUiThread { spinner.visibility = View.GONE }
            }
        }.start()
    }

    /* ----------------------------------------------------------- */
    private fun readExactly(input: DataInputStream, len: Int, out: OutputStream) {
        // A single read may return fewer bytes than asked, so this loops, reading at most 8192
        // bytes or what remains per pass until remaining reaches zero; len 0 writes nothing.
        if (len < 0) throw IOException("Invalid length: $len")
        val buf = ByteArray(8192)
        var remaining = len
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size, remaining))
            if (n < 0) throw EOFException()
            out.write(buf, 0, n)
            remaining -= n
        }
    }

    /* ----------------------------------------------------------- */
    private fun showError(msg: String) = runOnUiThread {
        // Safe to call from the worker thread because the dialog is built on the UI thread; OK
        // only dismisses it and leaves the activity open.
        AlertDialog.Builder(this)
            .setTitle("Error").setMessage(msg)
            .setPositiveButton("OK", null)
            .setCancelable(false).show()
    }
}
