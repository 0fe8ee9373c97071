package testsupport

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.home.HomeActivity
import com.fyber.a_2
import com.fyber.fairbid.ads.Interstitial
import melmenex.tala.talaievpn.mono.tel.mainApp.BaseActivity
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.MainViewModel
import launcher.AppLauncher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drives the app as Android would: launch, run the main looper, start the services it asks for. */
object AppHarness {
    /** Launches BaseActivity with the view model's backupURL pointing at [baseUrl]. */
    fun launch(baseUrl: String): ActivityController<BaseActivity> {
        // AndroidX keeps its view model factory, with the first test's Application, in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // So do the service manager and the stand-ins; each launch starts from a fresh app.
        V2RayServiceManager.service = null
        // Clear the stub's static app id so a test sees only its own launch's start.
        a_2.startedAppId = null
        // A Kotlin object keeps its properties in static fields, so a null receiver reaches the
        // private listener and fill set.
        Interstitial::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(null, null)
        (Interstitial::class.java.getDeclaredField("filled").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        // Create only, so backupURL points at the stub server before start and resume use it.
        val controller = Robolectric.buildActivity(BaseActivity::class.java).create()
        viewModel(controller.get()).backupURL.value = baseUrl
        // visible() attaches the window, so views can take clicks.
        return controller.start().postCreate(null).resume().visible()
    }

    /**
     * The same instance the activity uses, since the store is scoped to the activity.
     */
    fun viewModel(activity: BaseActivity): MainViewModel = ViewModelProvider(activity)[MainViewModel::class.java]

    /**
     * Null while no fragment is added, or when the first one is of another type.
     */
    fun home(activity: BaseActivity): HomeActivity? =
        activity.supportFragmentManager.fragments.firstOrNull() as? HomeActivity

    /** Runs the main looper (and real time, for the network and the core) until [done] or the timeout. */
    fun pump(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        // Wall clock: the network and the core run in real time, while idleFor only advances the
        // looper's clock by 100 ms per round.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Robolectric does not run requested services on its own, so start them each round.
            startRequestedServices()
            // Gives background threads real time to progress.
            Thread.sleep(20)
        }
        // One last check, so a condition met in the final round is not reported as a timeout.
        return done()
    }

    fun startRequestedServices() = AppLauncher.startRequestedServices()
}
