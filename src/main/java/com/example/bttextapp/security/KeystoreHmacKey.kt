/*
 * Gets the HMAC key from the Android keystore and creates it under the alias only when it is
 * absent, so every caller using the same alias shares one key.
 */
package com.example.bttextapp.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** The HmacSHA256 key kept in the Android keystore under [alias], made there on first use. */
fun keystoreHmacKey(alias: String): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // Reusing an existing key keeps earlier HMACs verifiable; a freshly made key would make them
    // all fail.
    if (!ks.containsAlias(alias)) {
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").apply {
            init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generateKey()
        }
    }
    return ks.getKey(alias, null) as SecretKey
}
