/*
 * Sends a coin ZIP to a paired Bluetooth device, then removes the sent coins from local storage.
 * onCreate reads the device address, ZIP path and coin IDs from the intent. It then either starts
 * the send or first asks for BLUETOOTH_CONNECT, and permLauncher resumes the send once that is
 * granted. startBluetoothSend runs the exchange on a background thread in a fixed order: public
 * key swap, two authentication steps, then the encrypted ZIP, each framed as a big-endian int
 * length followed by the bytes. Dialogs are posted back to the UI thread with runOnUiThread.
 */
package com.example.bttextapp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.bttextapp.security.ApkAuthHelper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.UUID

class SendActivity : AppCompatActivity() {
    /**
     * These are set in onCreate, and startBluetoothSend unwraps zipPath and deviceAddress with !!.
     * That relies on onCreate returning early when any of them is missing.
     */
    private var zipPath: String? = null
    private var coinIds: LongArray? = null
    private var deviceAddress: String? = null
    private var spinnerDialog: AlertDialog? = null
    /**
     * Initialized only after the parameter check passes, which is also the only path that reaches
     * startBluetoothSend.
     */
    private lateinit var fileStorage: FileCoinStorage

    /**
     * Declared as a field initializer because launchers must be registered before the activity
     * starts. On denial it removes the spinner that onCreate showed.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startBluetoothSend() else {
        spinnerDialog?.dismiss()
        showError("Bluetooth connect permission denied")
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on instead of dimming it
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.setBackgroundColor(Color.BLACK)

        // Spinner dialog
        spinnerDialog = AlertDialog.Builder(this)
            .setView(ProgressBar(this).apply { isIndeterminate = true })
            .setCancelable(false)
            .create()
            .apply { setOnShowListener { window?.setBackgroundDrawable(ColorDrawable(Color.BLACK)) } }

        // Extract intent data
        deviceAddress = intent.getStringExtra(EXTRA_ADDR)
        zipPath       = intent.getStringExtra(EXTRA_ZIP)
        coinIds       = intent.getLongArrayExtra(EXTRA_IDS)
        // On missing data the activity stays open behind the error dialog and no send is started.
        if (deviceAddress == null || zipPath == null || coinIds == null) {
            showError("Missing parameters")
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            return
        }
        fileStorage = FileCoinStorage(this)

        // Permission check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            spinnerDialog?.show()
            permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            startBluetoothSend()
        }
    }

    private fun startBluetoothSend() {
        runOnUiThread { spinnerDialog?.show() }

        Thread {
            var sock: BluetoothSocket? = null
            try {
                // Locate coin ZIP
                val zipFile = File(zipPath!!)
                if (!zipFile.exists()) {
                    showErrorOnUi("ZIP not found:\n${zipFile.absolutePath}")
                    return@Thread
                }
                Log.d(TAG, "ZIP file: ${zipFile.length()} bytes")

                // Open socket
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
                // Discovery is cancelled first because an active scan slows down RFCOMM connects.
                val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress!!)
                sock = device.createRfcommSocketToServiceRecord(APP_UUID)
                sock.connect()
                Log.d(TAG, "Socket connected")

                val dis = DataInputStream(sock.inputStream)
                val dos = DataOutputStream(sock.outputStream)

                // PGP key exchange
                val helper = PgpHelper(this)
                val myPub = helper.exportPublicKey().toByteArray(Charsets.UTF_8)
                // writeInt sends a 4-byte big-endian length before the UTF-8 key text, so a
                // 1,700-byte key goes out as 00 00 06 A4 followed by the bytes.
                dos.writeInt(myPub.size)
                dos.write(myPub)
                dos.flush()
                Log.d(TAG, "PGP public key sent (${myPub.size} bytes)")

                val peerLen = dis.readInt()
                // peerLen comes straight from the peer; readLengthPrefixed only rejects negative
                // values.
                val peerPubBuf = readLengthPrefixed(dis, peerLen)
                val peerPub = String(peerPubBuf, Charsets.UTF_8)
                helper.importPublicKey(peerPub)
                Log.d(TAG, "Peer public key received (${peerLen} bytes)")

                // Mutual peer authentication
                if (!ApkAuthHelper.respondToPeer(dis, dos, this)) {
                    showErrorOnUi("Receiver challenge failed")
                    sock.close()
                    return@Thread
                }
                Log.d(TAG, "respondToPeer OK")

                // respondToPeer answers the receiver's challenge before verifyPeer issues one. The
                // receiver must run its steps in the matching order, since both use the same
                // streams.
                if (!ApkAuthHelper.verifyPeer(dis, dos, this)) {
                    showErrorOnUi("Receiver APK verification failed")
                    sock.close()
                    return@Thread
                }
                Log.d(TAG, "verifyPeer OK")

                // Encrypt coins ZIP and send
                val tmpEnc = File(cacheDir, "out_${UUID.randomUUID()}.gpg")
                // Encrypts to the peer key imported above through a uniquely named cache file,
                // which is read fully into memory and deleted before sending.
                val ok = helper.encryptFile(zipFile, tmpEnc, asciiPubKey = peerPub)
                if (!ok) throw Exception("PGP encryption failed")
                val encBytes = tmpEnc.readBytes()
                tmpEnc.delete()
                dos.writeInt(encBytes.size)
                dos.write(encBytes)
                dos.flush()
                Log.d(TAG, "Encrypted file sent (${encBytes.size} bytes)")

                // Closing here means coins are removed only after the whole encrypted frame has
                // been written. The finally block closes the socket again inside its own try.
                sock.close()
                Log.d(TAG, "Socket closed")

                // Remove sent coins from storage
                coinIds?.let { ids ->
                    fileStorage.removeValidCoins(ids.toList())
                    // Storage removal and the counter use the same IDs, so three IDs lead to
                    // adjustCoin(-3).
                    CounterManager.adjustCoin(-ids.size)
                }

                // UI: finished
                runOnUiThread {
                    spinnerDialog?.dismiss()
                    AlertDialog.Builder(this@SendActivity)
                        .setTitle("Send Completed")
                        .setMessage("Coins sent successfully.")
                        .setPositiveButton("OK") { _, _ ->
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            finish()
                        }
                        .setCancelable(false)
                        .show()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error during send", e)
                // Every failure lands here, including an EOFException when the peer closes early.
                // The dialog shows the exception class name and its message.
                showErrorOnUi("${e::class.java.simpleName}: ${e.message}")
            } finally {
                // Runs on every exit, including the early returns and errors, so the socket is
                // closed and the spinner and keep-screen-on flag are always cleared.
                try { sock?.close() } catch (_: IOException) {}
                runOnUiThread {
                    spinnerDialog?.dismiss()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }.start()
    }

    /**
     * Loops because one read may return fewer bytes than asked. When each read fills its request,
     * a len of 20,000 arrives as 8,192 + 8,192 + 3,616. A negative len throws IOException, and a
     * stream ending early throws EOFException. Initial capacity is capped at 8,192 so a large
     * claimed length allocates nothing before data arrives.
     */
    private fun readLengthPrefixed(dis: DataInputStream, len: Int): ByteArray {
        if (len < 0) throw IOException("Invalid length: $len")
        val out = ByteArrayOutputStream(minOf(len, 8192))
        val buf = ByteArray(8192)
        var remaining = len
        while (remaining > 0) {
            val n = dis.read(buf, 0, minOf(buf.size, remaining))
            if (n < 0) throw EOFException()
            out.write(buf, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * Called from the worker thread, it posts both the spinner dismissal and the error dialog to
     * the UI thread.
     */
    private fun showErrorOnUi(msg: String) {
        runOnUiThread {
            spinnerDialog?.dismiss()
            showError(msg)
        }
    }

    private fun showError(msg: String) {
        AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .setCancelable(false)
            .show()
    }

    companion object {
        private const val TAG = "SendActivity"
        /**
         * Must match the service UUID the receiving device registers, or connect fails.
         */
        private val APP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val EXTRA_ZIP  = "zipPath"
        const val EXTRA_IDS  = "coinIds"
        const val EXTRA_ADDR = "deviceAddress"
    }
}
