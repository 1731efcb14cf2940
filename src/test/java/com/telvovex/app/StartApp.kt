package com.telvovex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.telvovex.app.data.config.AppServerConfig
import com.telvovex.app.testing.HostedTelvoVexApplication
import com.telvovex.stubs.backend.BackendServer
import com.telvovex.stubs.ble.BleAir
import com.telvovex.stubs.card.RecorderCard
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command (`./start`): the backend stand-in and the simulated card (its folder from
 * `telvovex.card.folder`), then the app as Android starts it on a phone — TelvoVexApplication and
 * MainActivity from the manifest's launcher entry — in Robolectric. Once the first screen has
 * settled, the phone's screen (every window, dialogs over the activity) is written as a PNG to
 * `telvovex.start.png` (default: a file in java.io.tmpdir), and its path printed.
 *
 * Not a test (its name does not match the test run's pattern): surefire runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostedTelvoVexApplication::class, qualifiers = "zh-rCN-w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = BackendServer.start(Integer.getInteger("telvovex.backend.port", 0))
        System.setProperty(AppServerConfig.SERVER_PROPERTY, backend.baseUrl())
        val card = RecorderCard.fromSystemProperties()
        BleAir.reset()
        BleAir.add(card)
        println("[start] backend ${backend.baseUrl()}, card ${card.name} (${card.mac}) with folder ${card.folder}")

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.telvovex.app")
        val launcherActivity = RuntimeEnvironment.getApplication().packageManager.resolveActivity(launcher, 0)!!.activityInfo
        val activity = Robolectric.buildActivity(Class.forName(launcherActivity.name).asSubclass(Activity::class.java), launcher)
            .setup().get()
        settle()

        val png = File(System.getProperty("telvovex.start.png", File(System.getProperty("java.io.tmpdir"), "telvovex-start.png").path))
        png.outputStream().use { screen(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] first screen: ${png.absolutePath}")
        card.powerOff()
        backend.stop()
    }

    /** Three seconds of the main looper, with background work (disk, the backend) running alongside. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(300) {
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The screen as the window manager composes it: each window in order, dimming behind those that ask. */
    private fun screen(activityWindow: View): Bitmap {
        val bitmap = Bitmap.createBitmap(activityWindow.width, activityWindow.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        @Suppress("UNCHECKED_CAST")
        val windows = Class.forName("android.view.WindowManagerGlobal").let { global ->
            global.getMethod("getWindowViews").invoke(global.getMethod("getInstance").invoke(null)) as List<View>
        }
        for (window in windows.filter { it.isShown }) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Placed by its gravity, as the window manager places it (a dialog in the middle).
            val frame = Rect()
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
