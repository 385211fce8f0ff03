package com.example.bttextapp

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Shows the confirmation toast after the HMAC was rewritten
internal class TestIntegrityActivityOnCreateClosure2x1x1(
    private val activity: TestIntegrityActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                Toast.makeText(
                    activity,
                    "HMAC aggiornato correttamente",
                    Toast.LENGTH_SHORT
                ).show()

    }
}
