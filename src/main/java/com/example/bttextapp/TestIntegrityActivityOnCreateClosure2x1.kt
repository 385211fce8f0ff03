package com.example.bttextapp

import java.io.File
import java.security.KeyStore
import javax.crypto.Mac
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Recomputes the HMAC of coin.dat and reports the outcome on the main thread.
internal class TestIntegrityActivityOnCreateClosure2x1(
    private val activity: TestIntegrityActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // 1) Read coin.dat from internal storage
            val coinBytes = File(activity.filesDir, "coin.dat").readBytes()

            // 2) Load your existing HMAC key from Keystore
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val hmacKey = ks.getKey("coin-hmac-key", null) as SecretKey

            // 3) Compute HMAC-SHA256(coinBytes)
            val mac = Mac.getInstance("HmacSHA256").apply { init(hmacKey) }
            val computed = mac.doFinal(coinBytes)

            // 4) Overwrite coin.hmac
            File(activity.filesDir, "coin.hmac").writeBytes(computed)

            withContext(Dispatchers.Main, TestIntegrityActivityOnCreateClosure2x1x1(activity))

        } catch (e: Exception) {
            withContext(Dispatchers.Main, TestIntegrityActivityOnCreateClosure2x1x2(activity, e))
        }
    }
}
