/*
 * Robolectric tests that drive the wallet, SendActivity and ReceiveActivity while the test itself
 * plays the other Bluetooth device. A shadow adapter records the receiver's server socket, and
 * shadow sockets give the test streams wired to the app's streams. A second context with its own
 * files directory holds the peer's keys. The test speaks the same length-prefixed frames: the
 * sender's frame first, then the receiver's public key. Next the receiver challenges the sender
 * and the sender challenges back through ApkAuthHelper. Last comes one encrypted ZIP holding
 * coins.txt. The assertions cover coin storage, the counter and the final dialog.
 */
package com.example.bttextapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.bttextapp.security.ApkAuthHelper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.PendingCoin
import com.example.bttextapp.utils.CounterManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowBluetoothSocket

/** Keeps the server socket that ReceiveActivity listens on, so the test can connect to it. */
@Implements(BluetoothAdapter::class)
class ListeningBluetoothAdapter : ShadowBluetoothAdapter() {
    /**
     * Records the server socket the app listens on, replacing any earlier one.
     */
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { serverSocket = it }

    companion object {
        /**
         * Kept in the companion so the test can read it without a handle on the shadow instance;
         * volatile because the test polls it while the app may set it on another thread.
         */
        @Volatile var serverSocket: BluetoothServerSocket? = null
    }
}

/**
 * Installs the recording adapter shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ListeningBluetoothAdapter::class])
class BluetoothTest : AppTest() {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    /**
     * The single device that serves both as the paired target for sending and as the device that
     * connects to the receiver.
     */
    private val peerDevice by lazy { adapter.getRemoteDevice("00:11:22:33:44:55") }

    /** The other device: the same app, with key rings of its own. */
    private val peer: Context by lazy {
        // Its files directory sits beside the app's, so the peer's key rings and the archives the
        // test builds stay apart from the app's own.
        object : ContextWrapper(app) {
            override fun getFilesDir() = File(app.filesDir.parentFile, "peer").apply { mkdirs() }
        }
    }

    @Before fun bluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Cleared before each test, so connectToReceiver waits for this test's receiver rather
        // than a socket left over from an earlier test.
        ListeningBluetoothAdapter.serverSocket = null
    }

    private fun startWallet(): MainActivity = wallet().also {
        // Waits for the HMAC file of coin.db, so each test starts only after the wallet has
        // written it.
        idleUntil("coin.db HMAC") { File(app.getDatabasePath("coin.db").path + ".hmac").exists() }
    }

    /**
     * Null when no dialog has been shown yet.
     */
    private fun latestDialogMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    @Test fun walletScreenCreatesCoinDbAndShowsCounts() {
        // Three valid coins and one pending coin: the count field must show the valid 3 and the
        // pending count must show 1.
        seedCoins(3)
        FileCoinStorage(app).appendPendingCoins(listOf(PendingCoin(9, hex64(), hex64(), hex64())))
        val main = startWallet()
        assertTrue(app.getDatabasePath("coin.db").exists())
        assertEquals("3", main.findViewById<EditText>(R.id.editTextMessage).text.toString())
        assertEquals("1", main.findViewById<TextView>(R.id.textViewProvCount).text.toString())
    }

    @Test fun sendRefusesBadCountNoCoinsAndTamperedDb() {
        val main = startWallet()
        val count = main.findViewById<EditText>(R.id.editTextMessage)
        val send = main.findViewById<Button>(R.id.buttonSend)
        // Zero is refused at once; the empty-storage and integrity results below arrive only after
        // idling.
        count.setText("0"); send.performClick()
        assertEquals("Invalid number", latestDialogMessage())

        count.setText("2"); send.performClick()
        idleUntil("no-coins dialog") { latestDialogMessage() == "There are no coins to send." }

        // One extra byte changes coin.db, so its HMAC no longer matches and the send stops at the
        // integrity check.
        app.getDatabasePath("coin.db").appendBytes(byteArrayOf(1))
        send.performClick()
        idleUntil("integrity dialog") { latestDialogMessage().orEmpty().startsWith("coin.db failed its integrity check") }
    }

    @Test fun sendsCoinsToPairedDevice() {
        val coins = seedCoins(3)
        // A single bonded device makes the chooser list exactly one item, which index 0 then
        // picks.
        shadowOf(adapter).setBondedDevices(setOf(peerDevice))
        val main = startWallet()
        main.findViewById<EditText>(R.id.editTextMessage).setText("2")
        main.findViewById<Button>(R.id.buttonSend).performClick()
        idleUntil("device choice") { ShadowAlertDialog.getLatestAlertDialog()?.listView?.count == 1 }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val socket = peerDevice.createRfcommSocketToServiceRecord(UUID.randomUUID()) // the one SendActivity opens
        var crash: Throwable? = null
        // Swaps in a handler that records any uncaught exception, so a crash on the send thread
        // fails the test instead of passing unseen; the old handler is restored below.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        val send = next(main, SendActivity::class.java)

        val (input, output) = streams(socket)
        val pgp = PgpHelper(peer)
        // From here the test acts as the receiver. It drops the sender's first frame and answers
        // with the peer's public key, which is the key the archive must be encrypted to, since the
        // peer decrypts it.
        readFrame(input)
        writeFrame(output, pgp.exportPublicKey().toByteArray())
        // The order must match the app's: the receiver side challenges first and then answers the
        // sender's challenge.
        assertTrue(ApkAuthHelper.verifyPeer(input, output, peer))
        assertTrue(ApkAuthHelper.respondToPeer(input, output, peer))
        val encrypted = File(peer.filesDir, "in.gpg").apply { writeBytes(readFrame(input)) }
        val zip = File(peer.filesDir, "in.zip")
        assertTrue(pgp.decryptFile(encrypted, zip))
        val coinsTxt = ZipFile(zip).use { z -> z.getInputStream(z.getEntry("coins.txt")).readBytes().toString(Charsets.UTF_8) }

        // Waits for the completion dialog and for the keep-screen-on flag to clear, then gives the
        // send thread a short pause before the handler is restored and any crash is checked.
        idleUntil("Send Completed") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Send Completed" }
        idleUntil("screen released") { send.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0 }
        Thread.sleep(200)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals("no crash on the send thread", null, crash)
        // With 2 of 3 coins chosen, coins.txt must hold the first two as newline-separated
        // id=…//file=… lines, and storage must keep only the third.
        assertEquals(coins.take(2).joinToString("\n") { "id=${it.id}//file=${it.fileData}" }, coinsTxt)
        assertEquals(listOf(coins[2]), FileCoinStorage(app).getAllValidCoins())
    }

    @Test fun receivesCoinsFromSender() {
        val main = startWallet()
        // The counter is read before receiving so the check is relative: two received coins must
        // add 2.
        val before = CounterManager.getCoinCount()
        main.findViewById<Button>(R.id.buttonReceive).performClick()
        next(main, ReceiveActivity::class.java)
        val (input, output) = connectToReceiver()
        val pgp = PgpHelper(peer)
        writeFrame(output, pgp.exportPublicKey().toByteArray())
        val receiverKey = String(readFrame(input))
        // Here the peer is the sender, so it answers the receiver's challenge before issuing its
        // own.
        assertTrue(ApkAuthHelper.respondToPeer(input, output, peer))
        assertTrue(ApkAuthHelper.verifyPeer(input, output, peer))
        val sent = listOf(Coin(41, hex64()), Coin(42, hex64()))
        // Builds coins.txt in the same line format the send test reads back, then zips it and
        // encrypts it to the key the receiver sent.
        val coinsTxt = File(peer.cacheDir, "coins.txt").apply { writeText(sent.joinToString("\n") { "id=${it.id}//file=${it.file}" }) }
        val zip = File(peer.filesDir, "out.zip").also { ZipUtils.zipFile(coinsTxt, it) }
        val encrypted = File(peer.filesDir, "out.gpg").also { pgp.encryptFile(zip, it, receiverKey) }
        writeFrame(output, encrypted.readBytes())

        idleUntil("Receive Completed") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Receive Completed" }
        assertEquals(sent.map { it.id to it.file }, FileCoinStorage(app).getAllValidCoins().map { it.id to it.fileData })
        assertEquals(before + 2, CounterManager.getCoinCount())
    }

    @Test fun receiverRefusesPeerThatFailsAppCheck() {
        startWallet()
        // The receiver is started directly, not through the wallet button.
        Robolectric.buildActivity(ReceiveActivity::class.java).setup()
        val (input, output) = connectToReceiver()
        writeFrame(output, PgpHelper(peer).exportPublicKey().toByteArray())
        // Drops the receiver's key, then takes the challenge and answers it with 32 zero bytes
        // instead of the expected digest, so the receiver's verdict must not be 1.
        readFrame(input)
        readFrame(input) // the challenge
        writeFrame(output, ByteArray(32))
        assertFalse(readFrame(input).contentEquals(byteArrayOf(1)))
        idleUntil("refusal") { latestDialogMessage() == "Sender APK verification failed" }
        // The refusal must leave storage empty.
        assertTrue(FileCoinStorage(app).getAllValidCoins().isEmpty())
    }

    private fun connectToReceiver(): Pair<DataInputStream, DataOutputStream> {
        idleUntil("receiver listening") { ListeningBluetoothAdapter.serverSocket != null }
        // Waits for the recorded server socket, connects peerDevice to it, and wraps the resulting
        // socket's streams.
        return streams(Shadow.extract<ShadowBluetoothServerSocket>(ListeningBluetoothAdapter.serverSocket).deviceConnected(peerDevice))
    }

    private fun streams(socket: BluetoothSocket) = Shadow.extract<ShadowBluetoothSocket>(socket).let {
        // outputStreamSink carries what the app writes and inputStreamFeeder feeds what the app
        // reads, so the test reads from the first and writes to the second.
        DataInputStream(it.outputStreamSink) to DataOutputStream(it.inputStreamFeeder)
    }

    /**
     * Uses the same framing as ApkAuthHelper: a 4-byte length, then that many bytes.
     */
    private fun writeFrame(out: DataOutputStream, data: ByteArray) {
        out.writeInt(data.size); out.write(data); out.flush()
    }

    /**
     * Reads exactly the announced length, blocking until all of it arrives.
     */
    private fun readFrame(input: DataInputStream) = ByteArray(input.readInt()).also { input.readFully(it) }
}
