/*
 * Covers the wallet's menu actions that move coins out and back in: export to a file through the
 * document picker, import of that file, sending by email, and the toast for an empty wallet. Each
 * screen is opened by clicking a menu item on MainActivity and building the activity it started,
 * and picker answers are fed back through the shadow's receiveResult. Export payloads join each
 * coin's id and seed with "//", and the exported coins leave coin.dat at once. Import hands coins
 * to verification against VerificationServerStub on the loopback port, so the test waits on toasts
 * and on Verifier.isVerifying.
 */
package com.example.bttextapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.VerificationServerStub

@RunWith(RobolectricTestRunner::class)
class MenuActivitiesTest : AppTest() {

    /**
     * Enters how many coins to take into etCount and presses export; the screen then opens its
     * picker or share intent, or toasts when the wallet is empty.
     */
    private fun exportCoins(screen: Activity, count: String) {
        screen.findViewById<EditText>(R.id.etCount).setText(count)
        screen.findViewById<Button>(R.id.btnExport).performClick()
    }

    /** Answers the document picker that [screen] opened with [file]. */
    private fun pick(screen: Activity, action: String, file: File) {
        // The picker must have been started for a result with the expected action; answering with
        // a file Uri makes the screen write or read that file.
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(action, picker.action)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun exportedFileImportsBackAsVerifiedCoins() {
        val coins = seedCoins(3)
        val main = wallet()
        val file = File(app.cacheDir, "payment.txt")
        val export = fromMenu(main, R.id.menu_export_disk, ExportToDiskActivity::class.java)
        exportCoins(export, "2")
        pick(export, Intent.ACTION_CREATE_DOCUMENT, file)
        // Two of three seeded coins give a payload such as 1//seedA//2//seedB, in seeding order
        // and with no trailing separator.
        assertEquals(coins.take(2).joinToString("//") { "${it.id}//${it.fileData}" }, file.readText())
        // Only the third coin stays valid and the counter reads 1 straight after export, before
        // any server call.
        assertEquals(listOf(coins[2]), FileCoinStorage(app).getAllValidCoins())
        assertEquals(1, CounterManager.getCoinCount())

        // Import needs the server; the finally block stops it even when a wait times out, which
        // frees the port for the next test.
        val server = VerificationServerStub.start()
        try {
            pick(fromMenu(main, R.id.menu_import_payment, ImportPaymentActivity::class.java), Intent.ACTION_OPEN_DOCUMENT, file)
            waitForToast("Imported 2 coins from QR")
            waitForToast("Verification complete: 2 coins")
            // The completion toast can come before the verifier's flag clears, so the test also
            // waits for isVerifying to be false before reading storage.
            idleUntil("verification end") { !Verifier.isVerifying }
        } finally {
            server.stop()
        }
        // Only sorted ids are compared, because verification replaces each imported coin's seed
        // and the imported coins may be stored after coin 3.
        assertEquals(coins.map { it.id }.sorted(), FileCoinStorage(app).getAllValidCoins().map { it.id }.sorted())
    }

    @Test fun importRefusesFileWithoutPayload() {
        val main = wallet()
        val file = File(app.cacheDir, "note.txt").apply { writeText("not a payment") }
        pick(fromMenu(main, R.id.menu_import_payment, ImportPaymentActivity::class.java), Intent.ACTION_OPEN_DOCUMENT, file)
        // A file without id//seed pairs fails the same format check as a QR payload, and nothing
        // becomes pending.
        assertEquals("Invalid QR format", ShadowToast.getTextOfLatestToast())
        assertTrue(FileCoinStorage(app).getAllPendingCoins().isEmpty())
    }

    @Test fun emailCarriesPayloadAndRemovesCoins() {
        val coins = seedCoins(3)
        val main = wallet()
        val email = fromMenu(main, R.id.menu_send_email, EmailSendActivity::class.java)
        exportCoins(email, "2")
        // The started activity is a chooser, and the ACTION_SEND intent travels in its
        // EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val send = shadowOf(email).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(coins.take(2).joinToString("//") { "${it.id}//${it.fileData}" }, send.getStringExtra(Intent.EXTRA_TEXT))
        // Email removes the sent coins as soon as the share intent is started, as export does.
        assertEquals(listOf(coins[2]), FileCoinStorage(app).getAllValidCoins())
    }

    @Test fun exportScreensSayWhenThereAreNoCoins() {
        val main = wallet()
        for (screen in listOf(ExportToDiskActivity::class.java, EmailSendActivity::class.java)) {
            val item = if (screen == EmailSendActivity::class.java) R.id.menu_send_email else R.id.menu_export_disk
            // The reset makes the toast read below come from this loop pass's screen and not the
            // previous one.
            ShadowToast.reset()
            exportCoins(fromMenu(main, item, screen), "1")
            assertEquals("No available coins", ShadowToast.getTextOfLatestToast())
        }
    }
}
