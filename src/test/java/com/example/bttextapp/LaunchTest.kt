/*
 * Checks that the package's launch intent resolves to SetupLockActivity, and that starting that
 * activity with the intent inflates the PIN field, the biometric checkbox and the confirm button.
 * The keystore provider is registered before each test, ahead of any activity being built.
 */
package com.example.bttextapp

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * install() adds the provider only when none named AndroidKeyStore is registered, so calling
     * it before every test never adds a second one.
     */
    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun launcherShowsPinSetup() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The comparison is by class name, so the manifest's launcher entry must name
        // SetupLockActivity itself.
        assertEquals(SetupLockActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SetupLockActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.pin_input))
        assertNotNull(activity.findViewById<CheckBox>(R.id.check_biometric))
        assertNotNull(activity.findViewById<Button>(R.id.btn_confirm))
    }
}
