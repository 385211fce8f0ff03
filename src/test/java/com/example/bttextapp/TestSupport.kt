package com.example.bttextapp

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.example.bttextapp.storage.FileCoinStorage
import com.example.bttextapp.storage.ValidCoin
import java.security.SecureRandom
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub

/** Registers the keystore stand-in before the app runs, as the start does. */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun installKeystore() = AndroidKeyStoreStub.install()

    /** Runs the main looper until [done] holds, while the app's background threads work. */
    fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the wallet screen and takes its permission request off the started activities. */
    fun wallet(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        assertEquals(PERMISSIONS_ACTION, shadowOf(it).nextStartedActivity.action)
    }

    /** Starts what [from] started last, which must be a [type]. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun <T : Activity> fromMenu(main: MainActivity, item: Int, type: Class<T>): T {
        shadowOf(main).clickMenuItem(item)
        return next(main, type)
    }

    fun waitForToast(text: String) = idleUntil("toast \"$text\"") { ShadowToast.showedToast(text) }

    /** Puts [n] coins with ids from [firstId] and random 64-hex seeds into coin.dat. */
    fun seedCoins(n: Int, firstId: Long = 1): List<ValidCoin> {
        val coins = (0 until n).map { ValidCoin(firstId + it, hex64()) }
        FileCoinStorage(app).appendValidCoins(coins)
        return coins
    }

    private companion object {
        const val PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    fun hex64(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
