package com.example.bttextapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs verifyCoins off the main thread, one run at a time.
 */
object Verifier {
    @Volatile
    var isVerifying = false

    /** Further verification peers (setting verifier_peer_urls); verifyCoins sends their hosts. */
    var peerUrls: List<String> = emptyList()
        private set

    fun triggerManual(context: Context) {
        synchronized(this) {
            if (isVerifying) {
                showToast(context, "Verification already in progress")
                return
            }
            isVerifying = true
        }
        peerUrls = context.resources.getStringArray(R.array.verifier_peer_urls).toList()
        CoroutineScope(Dispatchers.IO).launch { verifyCoins(context) }
    }

    fun showToast(context: Context, message: String) {
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post { Toast.makeText(app, message, Toast.LENGTH_LONG).show() }
    }

    /** Ends a run, so that the next one may start. */
    fun finalize(context: Context) {
        isVerifying = false
    }
}
