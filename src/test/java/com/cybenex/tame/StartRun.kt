package com.cybenex.tame

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the app on a phone-sized screen against the server stand-in.
 * Prints the texts on the screen and writes target/screen.png. Not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartRun : AppTest() {
    @Test
    fun start() = StubServer().use {
        val scenario = launch()
        // Lets the app settle: its fetches run on background threads
        repeat(6) { composeRule.waitForIdle(); Thread.sleep(500) }
        println("== Texts on the screen ==")
        composeRule.texts().forEach { println(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screenshot: target/screen.png ==")
        Unit
    }
}
