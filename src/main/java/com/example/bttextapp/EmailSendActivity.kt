package com.example.bttextapp

import android.content.Intent
import android.widget.Toast

/**
 * Hands the chosen coins, as the payload `id//seed//id//seed`, to an e-mail app through
 * ACTION_SEND, and removes them from coin.dat and the counter.
 */
class EmailSendActivity : ExportToDiskActivity() {

    override fun deliver(n: Int) {
        val (payload, ids) = payloadOf(n)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${ids.size} coins")
            .putExtra(Intent.EXTRA_TEXT, payload)
        startActivity(Intent.createChooser(send, "Send coins by e-mail"))
        removeCoins(ids)
        Toast.makeText(this, "${ids.size} coins handed to e-mail", Toast.LENGTH_SHORT).show()
        finish()
    }
}
