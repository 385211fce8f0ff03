package com.example.bttextapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub

/**
 * The app's start under Robolectric (not part of the test run; see README): the keystore
 * stand-in is registered, the manifest's launcher activity is started, and its first screen is
 * printed (each view with its text) and drawn to target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()
        val root = activity.window.decorView
        println("Started ${activityClass.simpleName}")
        dump(root, "  ")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/first-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to ${png.absolutePath}")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        if (view is TextView) println("$indent${view.javaClass.simpleName} $name: \"${view.text}\" ${view.hint ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
    }
}
