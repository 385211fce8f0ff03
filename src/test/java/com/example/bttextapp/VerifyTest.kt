/*
 * Follows coins from a scanned QR payload, or from the pending store, through verification against
 * VerificationServerStub, which each test starts on its default loopback port and stops
 * afterwards. The scan helper opens the receive screen from the menu and answers its scanner
 * intent, and each wait pairs a toast with the end of Verifier.isVerifying. The tests check that
 * verified coins move from pending to valid with new seeds, that a replayed payload is refused,
 * that bad or empty scans are rejected, and that verification stops when the server is down or the
 * pending file was altered.
 */
package com.example.bttextapp

import android.app.Activity
import android.content.Intent
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.PendingCoin
import com.google.zxing.client.android.Intents
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.VerificationServerStub

@RunWith(RobolectricTestRunner::class)
class VerifyTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so each test gets a new server with no recorded
     * coins; a test may stop it early and set it to null.
     */
    private var server: VerificationServerStub? = VerificationServerStub.start()

    @After fun stopServer() {
        server?.stop()
    }

    /** Opens the QR receive screen from the menu and hands it what the scanner returned. */
    private fun scan(main: MainActivity, contents: String?) {
        val receive = fromMenu(main, R.id.menu_receive_qr, ReceiveQrActivity::class.java)
        val scanner = shadowOf(receive).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scanner.intent.action)
        // The scan result goes in the zxing Intents.Scan.RESULT extra, and null contents stand for
        // a scan that found no code.
        shadowOf(receive).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
    }

    private fun waitForVerification(toast: String) {
        waitForToast(toast)
        idleUntil("verification end") { !Verifier.isVerifying }
    }

    /**
     * Lowercase hex SHA-256 of the text's UTF-8 bytes, the form the last field of a pending coin
     * takes in the menu test.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test fun qrCoinsBecomePendingThenVerifiedAndCannotBeSpentTwice() {
        val main = wallet()
        val payload = "11//${hex64()}//12//${hex64()}"
        scan(main, payload)
        waitForToast("Imported 2 coins from QR")
        waitForVerification("Verification complete: 2 coins")
        val storage = FileCoinStorage(app)
        assertEquals(listOf(11L, 12L), storage.getAllValidCoins().map { it.id })
        assertTrue(storage.getAllPendingCoins().isEmpty())
        // Verification gives each coin a new seed, so none of the scanned seeds appears among the
        // stored ones.
        assertTrue(storage.getAllValidCoins().none { it.fileData in payload })

        // On the replay the server already holds, for ids 11 and 12, hashes that the scanned seeds
        // no longer match, so it accepts neither and the valid list stays at two.
        scan(main, payload)
        waitForVerification("No valid coins in this batch")
        assertEquals(2, FileCoinStorage(app).getAllValidCoins().size)
    }

    @Test fun qrScanRefusesBadPayloads() {
        val main = wallet()
        // An id with no seed after it fails the format check, and a null result gets its own
        // toast; neither adds pending coins.
        scan(main, "11//${hex64()}//12")
        assertEquals("Invalid QR format", ShadowToast.getTextOfLatestToast())
        scan(main, null)
        assertEquals("No QR code detected", ShadowToast.getTextOfLatestToast())
        assertTrue(FileCoinStorage(app).getAllPendingCoins().isEmpty())
    }

    @Test fun menuVerifiesPendingCoins() {
        val main = wallet()
        shadowOf(main).clickMenuItem(R.id.menu_verify_coins)
        // With nothing pending, the verifier ends at once with its own toast.
        waitForVerification("No coins to verify")

        val seeds = listOf(hex64(), hex64())
        // Each pending coin's last field is the SHA-256 of its seed, and after verification the
        // valid coins hold exactly these seeds, in order.
        FileCoinStorage(app).appendPendingCoins(seeds.mapIndexed { i, seed -> PendingCoin(21L + i, hex64(), seed, sha256(seed)) })
        shadowOf(main).clickMenuItem(R.id.menu_verify_coins)
        waitForVerification("Verification complete: 2 coins")
        assertEquals(seeds, FileCoinStorage(app).getAllValidCoins().map { it.fileData })
    }

    @Test fun menuVerifyFailsWithoutServerOrWithTamperedPending() {
        val main = wallet()
        // With the server stopped the call fails, and the coin stays pending for a later try.
        server?.stop(); server = null
        FileCoinStorage(app).appendPendingCoins(listOf(PendingCoin(5, hex64(), hex64(), hex64())))
        shadowOf(main).clickMenuItem(R.id.menu_verify_coins)
        waitForVerification("Server not reachable")
        assertEquals(1, FileCoinStorage(app).getAllPendingCoins().size)

        // One appended byte makes provvisorio.dat disagree with its HMAC; the refusal toast comes
        // straight from the click, so it is read without waiting.
        File(app.filesDir, "provvisorio.dat").appendBytes(byteArrayOf(7))
        shadowOf(main).clickMenuItem(R.id.menu_verify_coins)
        assertEquals("Corrupted storage: cannot proceed with verification", ShadowToast.getTextOfLatestToast())
    }
}
