package com.example.bttextapp

import android.content.Intent

/**
 * Imports a payment file (the `id//seed//id//seed` payload that ExportToDiskActivity writes) and
 * takes it in exactly as a scanned QR code: same checks, pending coins, verification.
 */
class ImportPaymentActivity : ReceiveQrActivity() {

    override fun startInput() {
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        startActivityForResult(pick, REQUEST_OPEN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_OPEN) return super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            finish()
            return
        }
        val payload = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        processPayload(payload.orEmpty().trim())
    }

    companion object {
        private const val REQUEST_OPEN = 4711
    }
}
