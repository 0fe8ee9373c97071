package launcher

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.home.HomeActivity
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.MainViewModel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StubServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (README): Robolectric is the Android host here. It starts the server stand-in,
 * launches the manifest's launcher activity, starts the services the app asks for, runs the main
 * looper until the home screen shows, then prints the screen's texts and writes a screenshot.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // The launch runs as a JUnit test because Robolectric's runner is what sets up the Android
        // environment and its sandbox classloader.
        val result = JUnitCore().run(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Android runs a service the app starts; Robolectric only records the intent. */
    fun startRequestedServices() {
        val app = RuntimeEnvironment.getApplication()
        // Looping until no recorded start remains also picks up services started from another
        // service's onStartCommand.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // Each service is built fresh, so every one gets start id 1 and flags 0.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }
}

/** Run by AppLauncher.main only: the name matches none of surefire's test patterns. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val server = StubServer().start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent).create()
        val activity = controller.get() as FragmentActivity
        // The app's own alternate base, set before the start screen starts its first fetch.
        ViewModelProvider(activity)[MainViewModel::class.java].backupURL.value = server.baseUrl
        controller.start().postCreate(null).resume().visible()

        // Waits at most 60 s; if home never shows, the screen is still dumped under the "home not
        // shown" heading.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline && !homeShown(activity)) {
            // idleFor advances the paused main-looper clock so delayed posts run; the sleep gives
            // real background threads, such as network fetches, time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            AppLauncher.startRequestedServices()
            Thread.sleep(50)
        }
        val root = activity.window.decorView
        println("=== ${if (homeShown(activity)) "home screen" else "screen (home not shown)"} ===")
        dump(root)
        // createBitmap throws if the decor view was never laid out (width or height 0).
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("shot.path", "screen.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        // Reached only when nothing above threw.
        server.stop()
    }

    private fun homeShown(activity: FragmentActivity): Boolean {
        // Home counts as shown only once the first fragment is HomeActivity and its IP text is
        // non-empty, which needs the IP lookup to have answered.
        val home = activity.supportFragmentManager.fragments.firstOrNull() as? HomeActivity ?: return false
        val ip = home.view?.findViewById<TextView>(R.id.ipInfoText)?.text
        return !ip.isNullOrEmpty()
    }

    private fun dump(v: View) {
        // An INVISIBLE or GONE view hides its whole subtree from the dump.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && !v.text.isNullOrEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
}
