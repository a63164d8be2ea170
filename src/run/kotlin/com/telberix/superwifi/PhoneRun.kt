package com.telberix.superwifi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.android.lib_base.BaseApp
import com.telberix.superwifi.ui.activity.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would, with the backend stand-in up: the manifest's launcher activity, on through
 * the splash to the main screen and its tabs, saving a picture of each screen under target/screens/.
 * Run: mvn -B test -Dtest=PhoneRun (README.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class PhoneRun {
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun run() {
        val backend = startBackend()
        val app = BaseApp.instance
        Robolectric.setupContentProvider(InitializationProvider::class.java) // the manifest's androidx.startup
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launch)
        runLooperFor(1_500) // the progress bar fills a little
        save(splash, "1-splash")
        var next: Intent? = null
        idleUntil(30_000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        registerVpnService()
        val main = start(next!!) as MainActivity
        idleUntil(3_000) { main.fqFragment.isResumed }
        save(main, "2-main-vpn")
        main.binding.tabWifi.clContentLayout.performClick()
        save(main, "3-main-wifi-tools")
        main.binding.tabMine.clContentLayout.performClick()
        save(main, "4-main-mine")
        backend.stop()
    }

    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    private fun save(activity: Activity, name: String) {
        shadowOf(activity.mainLooper).idle()
        val root = activity.window.decorView
        try {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            // no native graphics here: the screen's visible texts instead
            File(screens, "$name.txt").writeText(texts(root).joinToString("\n"))
        }
        println("screen ${activity.javaClass.simpleName}: target/screens/$name")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
