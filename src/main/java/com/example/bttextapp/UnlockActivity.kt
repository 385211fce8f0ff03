/*
 * Gates entry to MainActivity behind a PIN check, with an optional biometric prompt shown at
 * startup. onCreate wires the submit button to PinStorage.verifyPin and, when storage reports
 * biometrics enabled and the device can authenticate, launches the prompt at once. Both a matching
 * PIN and a successful biometric callback lead to proceedToMain, which opens MainActivity and
 * closes this screen.
 */
package com.example.bttextapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.example.bttextapp.security.PinStorage
import java.util.concurrent.Executor

class UnlockActivity : AppCompatActivity() {
    private lateinit var storage: PinStorage
    private lateinit var executor: Executor
    private lateinit var pinField: EditText
    private lateinit var submitBtn: Button
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // storage is created before the listeners and the biometric check below, since both read
        // it.
        storage = PinStorage(this)
        setContentView(R.layout.activity_unlock)

        pinField    = findViewById(R.id.edit_pin)
        submitBtn   = findViewById(R.id.btn_submit_pin)
        errorText   = findViewById(R.id.text_error)
        // The main executor delivers the biometric callbacks on the UI thread, so proceedToMain
        // can start an activity directly.
        executor    = ContextCompat.getMainExecutor(this)

        submitBtn.setOnClickListener {
            val pin = pinField.text.toString()
            // A wrong PIN only reveals the error text, and the field keeps its contents for
            // another try.
            if (storage.verifyPin(pin)) {
                proceedToMain()
            } else {
                errorText.text = "Incorrect PIN"
                errorText.visibility = TextView.VISIBLE
            }
        }

        // If the user opted in, prompt for biometric now
        if (storage.isBiometricEnabled() && isBiometricAvailable()) {
            startBiometricPrompt()
        }
    }

    /**
     * Returns true only when canAuthenticate reports BIOMETRIC_SUCCESS for weak biometrics or
     * device credential. Any other status, such as no hardware or nothing enrolled, gives false,
     * so no prompt is shown.
     */
    private fun isBiometricAvailable(): Boolean {
        val bm = BiometricManager.from(this)
        return bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
                    or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun startBiometricPrompt() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock")
            .setSubtitle("Use biometric to continue")
            // This button will let the user fall back to entering their PIN
            .setNegativeButtonText("Use PIN instead")
            .build()

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                proceedToMain()
            }

            // On error the PIN entry stays available
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            }
        }
        val biometricPrompt = BiometricPrompt(this, executor, callback)
        biometricPrompt.authenticate(promptInfo)
    }

    private fun proceedToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to the unlock screen.
        finish()
    }
}
