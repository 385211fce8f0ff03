package com.example.bttextapp

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Shows the error toast when the HMAC update failed
internal class TestIntegrityActivityOnCreateClosure2x1x2(
    private val activity: TestIntegrityActivity,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                Toast.makeText(
                    activity,
                    "Errore aggiornamento HMAC: ${e.localizedMessage}",
                    Toast.LENGTH_LONG
                ).show()
    }
}
