/*
 * Drives the QR export screen, opened from the wallet menu, with three seeded coins. It checks
 * that the count is clamped and that generating is refused before a save location is chosen. It
 * answers the document picker with file URIs. A save into a missing directory must fail and leave
 * storage and the counter at 3. A good save must produce an image whose top square is a QR code of
 * the first two coins' payload, with a drawn label below it, after which one coin is left.
 */
package com.example.bttextapp

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.TextView
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes the saved PNG real pixels that can be decoded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportQrTest : AppTest() {

    @Test fun exportsChosenCoinsAsQrImage() {
        val coins = seedCoins(3)
        val export = fromMenu(wallet(), R.id.menu_export_qr, ExportQrActivity::class.java)
        val count = export.findViewById<TextView>(R.id.tvCount)
        assertEquals("Available coins: 3", export.findViewById<TextView>(R.id.tvAvailable).text.toString())
        // Four increments stop at the 3 available and three decrements stop at 1, so the count
        // stays between 1 and the available count; one more increment then selects 2.
        repeat(4) { export.findViewById<TextView>(R.id.btnIncrement).performClick() }
        assertEquals("3", count.text.toString())
        repeat(3) { export.findViewById<TextView>(R.id.btnDecrement).performClick() }
        assertEquals("1", count.text.toString())
        export.findViewById<TextView>(R.id.btnIncrement).performClick()

        export.findViewById<TextView>(R.id.btnGenerateQr).performClick()
        assertEquals("Choose a save location first", ShadowToast.getTextOfLatestToast())

        fun saveTo(file: File) {
            export.findViewById<TextView>(R.id.btnChooseFile).performClick()
            val picker = shadowOf(export).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
            shadowOf(export).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            export.findViewById<TextView>(R.id.btnGenerateQr).performClick()
        }
        // The parent directory does not exist, so the write fails and no coin may leave storage.
        saveTo(File(app.cacheDir, "missing/qr.png"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save failed"))
        assertEquals(3, FileCoinStorage(app).getCoinCount())
        assertEquals(3, CounterManager.getCoinCount())

        val png = File(app.cacheDir, "qr.png")
        saveTo(png)

        val image = BitmapFactory.decodeFile(png.path)
        assertTrue("room for the label", image.height > image.width)
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // Pixels from index width×width onward lie below the top square, where the label sits; for
        // an image 500 wide that starts at index 250000.
        val label = pixels.copyOfRange(image.width * image.width, pixels.size)
        assertTrue("label drawn", label.any { it == android.graphics.Color.BLACK })
        // Decodes the whole bitmap; the expected text is the first two coins as id//seed pairs
        // joined with //.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        assertEquals(coins.take(2).joinToString("//") { "${it.id}//${it.fileData}" }, decoded)
        assertEquals(listOf(coins[2]), FileCoinStorage(app).getAllValidCoins())
        assertEquals(1, CounterManager.getCoinCount())
    }
}
