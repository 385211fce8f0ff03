/*
 * Lets the user export up to ten stored coins as a labelled QR code PNG in a document they choose,
 * removing those coins from storage once the image is written. onCreate counts valid coins from
 * FileCoinStorage, caps the selectable count, and wires a stepper whose TextWatcher keeps the
 * count in range. The save-location picker must finish before generating, because generateAndSave
 * needs the stored saveUri. generateAndSave builds the payload, renders it with buildQrWithLabel,
 * writes the PNG, and only then removes the coins and adjusts CounterManager.
 */
package com.example.bttextapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.utils.CounterManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class ExportQrActivity : AppCompatActivity() {
    companion object { private const val TAG = "ExportQrActivity" }

    private lateinit var tvAvailable: TextView
    private lateinit var btnChoose: MaterialButton
    private lateinit var tvPath: TextView
    private lateinit var btnGenerate: MaterialButton
    private lateinit var ivPreview: ImageView
    private lateinit var btnDecrement: MaterialButton
    private lateinit var btnIncrement: MaterialButton
    private lateinit var tvCount: TextView
    private lateinit var fileStorage: FileCoinStorage

    private lateinit var createFileLauncher: ActivityResultLauncher<Intent>
    /**
     * Set only by the document-picker result; it stays null until the user picks a location, which
     * blocks generation.
     */
    private var saveUri: Uri? = null
    private var availableCount = 0
    /**
     * Upper bound for the count stepper, set once in onCreate. It is 0 when there are no coins.
     */
    private var maxCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_qr)

        fileStorage = FileCoinStorage(this)
        tvAvailable = findViewById(R.id.tvAvailable)
        btnChoose = findViewById(R.id.btnChooseFile)
        tvPath = findViewById(R.id.tvFilePath)
        btnGenerate = findViewById(R.id.btnGenerateQr)
        ivPreview = findViewById(R.id.ivPreview)
        btnDecrement = findViewById(R.id.btnDecrement)
        btnIncrement = findViewById(R.id.btnIncrement)
        tvCount = findViewById(R.id.tvCount)

        ivPreview.visibility = View.GONE

        // Registered during onCreate, before the activity starts. The callback keeps the chosen
        // URI and takes persistable read/write permission so later writes to it are allowed.
        createFileLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.data?.let { uri ->
                    saveUri = uri
                    // 영구 권한 저장
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    // Reads the document's display name so the user sees a file name rather than
                    // the raw content URI. It runs only if the cursor has a first row.
                    contentResolver.query(uri, null, null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            val idx = c.getColumnIndexOrThrow(
                                android.provider.OpenableColumns.DISPLAY_NAME
                            )
                            tvPath.text = c.getString(idx)
                        }
                    }
                }
            }
        }

        // The cap is the smaller of the available coins and 10. For example, 25 coins give
        // maxCount 10 and 3 coins give 3.
        availableCount = fileStorage.getAllValidCoins().size
        tvAvailable.text = "Available coins: $availableCount"
        maxCount = minOf(availableCount, 10)
        tvCount.text = if (maxCount >= 1) "1" else "0"

        tvCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Any edit that falls outside the range is rewritten. Non-numeric text becomes 1, so
            // "15" with maxCount 10 becomes "10". The inequality check stops the rewrite from
            // triggering itself forever.
            override fun afterTextChanged(s: Editable) {
                val v = s.toString().toIntOrNull() ?: 1
                // 1 미만은 1로, 최대값 초과는 maxCount로 보정
                val c = if (v < 1) 1 else if (v > maxCount) maxCount else v
                if (c.toString() != s.toString()) {
                    tvCount.text = c.toString()
                }
            }
        })

        btnDecrement.setOnClickListener {
            // The watcher keeps this text numeric, so parsing it here relies on that rule.
            val curr = tvCount.text.toString().toInt()
            if (curr > 1) tvCount.text = (curr - 1).toString()
        }
        btnIncrement.setOnClickListener {
            val curr = tvCount.text.toString().toInt()
            if (curr < maxCount) tvCount.text = (curr + 1).toString()
        }

        btnChoose.setOnClickListener {
            launchSaveDialog()
        }

        btnGenerate.setOnClickListener {
            generateAndSave()
        }
    }

    private fun launchSaveDialog() {
        // Opens the system create-document dialog for a PNG and suggests a timestamped file name.
        // The result arrives in createFileLauncher.
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/png"
            putExtra(Intent.EXTRA_TITLE, "qr_${System.currentTimeMillis()}.png")
        }.also(createFileLauncher::launch)
    }

    private fun generateAndSave() {
        // Returning here also guarantees maxCount is at least 1 before the coerceIn below, which
        // needs a lower bound no greater than the upper.
        if (availableCount <= 0) {
            Toast.makeText(this, "No available coins", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = saveUri ?: run {
            Toast.makeText(this, "Choose a save location first", Toast.LENGTH_SHORT).show()
            return
        }

        // The count is re-clamped in case the displayed text and the limits have drifted apart.
        val n = (tvCount.text.toString().toIntOrNull() ?: 1).coerceIn(1, maxCount)
        val coins = fileStorage.getAllValidCoins().take(n)
        // Ids are captured now so exactly the coins placed in the QR are removed later.
        val idsToRemove = coins.map { it.id }

        // QR 생성
        val payload = coins.joinToString("//") { "${it.id}//${it.fileData}" }
        // The payload alternates id and data with "//" between every field. Two coins give
        // "idA//dataA//idB//dataB".
        val qrWithLabel = buildQrWithLabel(payload, n, 800)

        // Writing happens before any removal, so a failed open or compress leaves the stored coins
        // and counter unchanged.
        try {
            contentResolver.openOutputStream(uri)?.use { out ->
                if (!qrWithLabel.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw Exception("Compression failed")
                }
                out.flush()
            } ?: throw Exception("Cannot open output stream")
            // 저장된 뒤에만 코인 제거 및 카운터 업데이트
            fileStorage.removeValidCoins(idsToRemove)
            // The adjustment is negative and equals the number of coins exported.
            CounterManager.adjustCoin(-idsToRemove.size)
            ivPreview.setImageBitmap(qrWithLabel)
            ivPreview.visibility = View.VISIBLE
            Toast.makeText(this, "QR saved & coins removed", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Save error", e)
            Toast.makeText(this, "Save failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Draws a size-by-size QR bitmap and appends a white strip below it with a centered "N coins"
     * label.
     */
    private fun buildQrWithLabel(data: String, count: Int, size: Int): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1
        )
        // High error correction and a one-module margin are passed to ZXing, and the matrix is
        // rendered one pixel per cell at the requested size.
        val bmQR = QRCodeWriter()
            .encode(data, BarcodeFormat.QR_CODE, size, size, hints)
            .let { matrix ->
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                    // Calling setPixel for every pixel costs 640,000 calls at size 800.
                    for (x in 0 until size) for (y in 0 until size)
                        setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }

        val label = "$count coins"
        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size * 0.08f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            textAlign = android.graphics.Paint.Align.CENTER
        }
        // The label strip is the text size plus 16 pixels. At size 800 the text is 64, the strip
        // is 80, and the bitmap is 800×880.
        val textH = (textPaint.textSize + 16).toInt()
        val resultBmp = Bitmap.createBitmap(size, size + textH, Bitmap.Config.ARGB_8888)
        Canvas(resultBmp).apply {
            drawColor(Color.WHITE)
            drawBitmap(bmQR, 0f, 0f, null)
            // The baseline sits one text-height below the QR, so at size 800 it is at y=864. The
            // remaining 16 pixels hold descenders.
            drawText(label, size / 2f, size + textPaint.textSize, textPaint)
        }
        return resultBmp
    }
}
