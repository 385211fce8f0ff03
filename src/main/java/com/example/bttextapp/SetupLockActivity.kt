/*
 * Lets the user set an app PIN once, optionally with biometric unlock, and then hands off to
 * UnlockActivity. If PinStorage already reports a configured lock, the screen is skipped and
 * UnlockActivity opens at once. Otherwise the confirm button checks the entry, saves the PIN and
 * the checkbox state, and moves on. In both paths finish removes this activity from the back
 * stack.
 */
package com.example.bttextapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.bttextapp.security.PinStorage

class SetupLockActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = PinStorage(this)
        if (store.isConfigured()) {
            startActivity(Intent(this, UnlockActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_setup_lock)
        val etPin = findViewById<EditText>(R.id.pin_input)
        val cbBio = findViewById<CheckBox>(R.id.check_biometric)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val pin = etPin.text.toString()
            // Entries shorter than four characters are rejected, and the screen stays open for
            // another try.
            if (pin.length < 4) { Toast.makeText(this,"PIN must be at least 4 digits",Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            store.savePin(pin)
            store.saveBiometricEnabled(cbBio.isChecked)
            Toast.makeText(this,"PIN saved",Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, UnlockActivity::class.java)); finish()
        }
    }
}
