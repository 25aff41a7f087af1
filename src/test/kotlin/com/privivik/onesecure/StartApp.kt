/*
 * The start command (README): launches the manifest's launcher activity as Android would, with
 * Robolectric as the host, prints the texts on the screen and writes target/start.png. The normal
 * test run leaves it out.
 */
package com.privivik.onesecure

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(type, launch).setup().visible().get()
        val root = a.window.decorView
        Host.waitFor(2000) { root.width > 0 }
        println("== ${a.title}")
        Host.texts(root).filter { it.isNotBlank() }.forEach { println(it) }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to target/start.png")
    }
}
