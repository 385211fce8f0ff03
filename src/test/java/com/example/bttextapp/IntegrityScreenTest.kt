/*
 * Checks that after coin.dat is altered while its HMAC is left in place, the wallet refuses every
 * coin action, and that rewriting the HMAC through the test screen lets it go on. The wallet and
 * TestIntegrityActivity run side by side over the same app storage. The test screen's buttons
 * inject coins, rewrite the HMAC, and print coins, the HMAC and pending coins into one text view.
 */
package com.example.bttextapp

import android.widget.Button
import android.widget.TextView
import com.example.bttextapp.storage.FileCoinStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IntegrityScreenTest : AppTest() {

    @Test fun injectedCoinsAreRefusedUntilHmacIsRewritten() {
        val coins = seedCoins(2)
        val main = wallet()
        val screen = Robolectric.buildActivity(TestIntegrityActivity::class.java).setup().get()
        val text = screen.findViewById<TextView>(R.id.tvCoins)

        screen.findViewById<Button>(R.id.btnAddCoin).performClick()
        waitForToast("100 corrupted coins injected (HMAC intact)")
        // Two seeded coins plus 100 injected ones give 102 lines.
        assertEquals(102, text.text.lines().size)
        assertEquals("altered coin.dat is not loaded", 0, FileCoinStorage(app).getCoinCount())

        for (button in listOf(R.id.buttonSend, R.id.buttonReceive)) {
            // The toast is reset before each click, so the latest toast comes from that click
            // alone.
            ShadowToast.reset()
            main.findViewById<Button>(button).performClick()
            assertEquals("Storage integrity compromised", ShadowToast.getTextOfLatestToast())
        }
        val refusals = mapOf(
            R.id.menu_send_email to "coin.dat is corrupted: unable to send coins",
            R.id.menu_export_disk to "coin.dat is corrupted: unable to export coins",
            R.id.menu_import_payment to "coin.dat is corrupted: unable to import payment",
            R.id.menu_export_qr to "coin.dat is corrupted: unable to export coins",
            R.id.menu_receive_qr to "coin.dat is corrupted: unable to proceed",
            R.id.menu_verify_coins to "Corrupted storage: cannot proceed with verification",
        )
        for ((item, message) in refusals) {
            ShadowToast.reset()
            shadowOf(main).clickMenuItem(item)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // None of the refusals may have started an activity.
        assertEquals(null, shadowOf(main).nextStartedActivity)

        screen.findViewById<Button>(R.id.btnUpdateMac).performClick()
        // After the HMAC is rewritten, receiving is allowed again and opens ReceiveActivity.
        waitForToast("HMAC aggiornato correttamente")
        main.findViewById<Button>(R.id.buttonReceive).performClick()
        next(main, ReceiveActivity::class.java)

        screen.findViewById<Button>(R.id.btnReadHmac).performClick()
        // The screen must end with the lowercase hex of coin.hmac from the app's files directory.
        val hmac = File(app.filesDir, "coin.hmac").readBytes().joinToString("") { "%02x".format(it) }
        assertTrue(text.text.endsWith("HMAC stored:\n$hmac"))
        screen.findViewById<Button>(R.id.btnShowCoins).performClick()
        // The listed coins must be exactly the two seeded ones, one per line, with three spaces
        // between id and seed.
        assertEquals(coins.joinToString("\n") { "${it.id}   ${it.fileData}" }, text.text.toString())
        screen.findViewById<Button>(R.id.button_show_prov_db).performClick()
        assertTrue(text.text.endsWith("Pending:\n<empty>"))
    }
}
