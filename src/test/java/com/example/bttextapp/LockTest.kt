/*
 * Drives the PIN lock screens through their views. SetupLockActivity rejects a short PIN with a
 * toast, saves a valid PIN with the biometric choice and forwards to UnlockActivity, and on later
 * starts forwards at once. UnlockActivity shows an inline error for a wrong PIN and starts
 * MainActivity for the right one. A third test sets Robolectric's BiometricManager shadow to show
 * that the biometric prompt appears only when the user chose biometrics and the system reports it
 * can authenticate. Each check reads a new PinStorage built on the application context.
 */
package com.example.bttextapp

import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.bttextapp.security.PinStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockTest : AppTest() {

    @Test fun setupRefusesShortPinThenSavesAndForwards() {
        val setup = Robolectric.buildActivity(SetupLockActivity::class.java).setup().get()
        setup.findViewById<EditText>(R.id.pin_input).setText("123")
        setup.findViewById<Button>(R.id.btn_confirm).performClick()
        // Three digits is below the four-digit minimum, so the screen toasts and stores nothing.
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast())
        assertFalse(PinStorage(app).isConfigured())

        setup.findViewById<EditText>(R.id.pin_input).setText("4821")
        setup.findViewById<CheckBox>(R.id.check_biometric).isChecked = true
        setup.findViewById<Button>(R.id.btn_confirm).performClick()
        assertEquals("PIN saved", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next started activity, or null when none is left.
        assertEquals(UnlockActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(PinStorage(app).verifyPin("4821"))
        assertTrue(PinStorage(app).isBiometricEnabled())

        // A second SetupLockActivity, built once a PIN is configured, skips the form: during
        // setup() it starts UnlockActivity and finishes itself.
        val again = Robolectric.buildActivity(SetupLockActivity::class.java).setup().get()
        assertEquals(UnlockActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test fun unlockChecksPin() {
        PinStorage(app).savePin("4821")
        val unlock = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        unlock.findViewById<EditText>(R.id.edit_pin).setText("1111")
        unlock.findViewById<Button>(R.id.btn_submit_pin).performClick()
        val error = unlock.findViewById<TextView>(R.id.text_error)
        assertEquals("Incorrect PIN", error.text.toString())
        // The error is shown in the screen's own TextView rather than a toast, and no activity is
        // queued.
        assertEquals(View.VISIBLE, error.visibility)
        assertNull(shadowOf(unlock).nextStartedActivity)

        // The same screen accepts a second attempt after a failed one.
        unlock.findViewById<EditText>(R.id.edit_pin).setText("4821")
        unlock.findViewById<Button>(R.id.btn_submit_pin).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(unlock).nextStartedActivity.component!!.className)
    }

    @Test fun unlockStartsBiometricPromptOnlyWhenChosenAndAvailable() {
        // Both stored conditions for the prompt hold, and only the shadow's canAuthenticate answer
        // changes between the two builds.
        PinStorage(app).apply { savePin("4821"); saveBiometricEnabled(true) }
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false)
        val notAvailable = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        // The tag is the one androidx.biometric gives the fragment that BiometricPrompt adds, so
        // finding it shows a prompt was started on the support fragment manager.
        assertNull(notAvailable.supportFragmentManager.findFragmentByTag(PROMPT_TAG))

        biometrics.setCanAuthenticate(true)
        val unlock = Robolectric.buildActivity(UnlockActivity::class.java).setup().get()
        assertNotNull(unlock.supportFragmentManager.findFragmentByTag(PROMPT_TAG))
    }

    private companion object {
        const val PROMPT_TAG = "androidx.biometric.BiometricFragment"
    }
}
