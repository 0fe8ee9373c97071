/*
 * Hosts a single activity that shows fragments stacked in one container, with text size fixed at
 * font scale 1 and a saved language applied when the base context is attached. Interstitial and
 * rewarded ad callbacks go to the first fragment in the fragment manager, cast to AdAwareFragment.
 * The adShowing and showingDialog flags decide in onPause whether leaving the screen closes the
 * app. initAds registers the ad listeners once, and only when the remote version config's switch
 * is true. closeApp with halt also stops the VPN service and ends the process.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope

import com.fyber.a_2
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.system.exitProcess

import mi.AdAwareFragment

import ads.AdPlacementType
import logging.AppLog

import java.util.Locale

import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import melmenex.tala.talaievpn.mono.tel.v2.util.MmkvManager
import melmenex.tala.talaievpn.mono.tel.v2.util.Utils
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.MainViewModel
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.VPNState

/**
 * Implements Navigator, so fragments can ask for screen changes through navigate.
 */
class BaseActivity : AppCompatActivity(), Navigator {
    /**
     * Resolved lazily from this activity's ViewModelStore, default factory and default creation
     * extras, so the same instance survives recreation of the activity.
     */
    private val viewModel: MainViewModel by ViewModelLazy(
        MainViewModel::class,
        ViewModelStoreGetter(this),
        DefaultFactoryGetter(this),
        CreationExtrasGetter(null, this)
    )
    /**
     * Set at the end of initAds, so later calls skip SDK setup and listener registration.
     */
    private var sdkInitialized = false
    /**
     * While false, showMessage only logs and shows no toast.
     */
    private var toastEnabled = false
    private var isPaused = false
    /**
     * True from the moment an ad is shown until the SDK reports hide or show failure; onPause and
     * onDestroy read it to decide how to close.
     */
    private var adShowing = false
    /**
     * Set through setShowingDialog, so that pausing while a dialog is open does not close the app.
     */
    private var showingDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        val configuration = resources.configuration
        configuration.fontScale = 1f

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // With fontScale pinned at 1, scaledDensity equals density, for example 2.75 on a 440 dpi
        // screen, so sp and dp sizes render the same whatever the system font setting.
        metrics.scaledDensity = configuration.fontScale * metrics.density

        baseContext.resources.updateConfiguration(configuration, metrics)

        // Runs only on a fresh start, because after recreation the fragment manager restores its
        // own fragments and the first screen would otherwise be added twice; the open count is
        // also raised only once per launch.
        if (savedInstanceState == null) {
            AppLog.d("create base activity ====")
            viewModel.incrementOpenApp()
            clearBackStack()
            navigate(MainActivity(), addToBackStack = true)
        }
    }

    override fun onPause() {
        AppLog.d("On Pause called, showingdialog = $showingDialog - ")
        AppLog.d("has windows focus ${hasWindowFocus()}")
        isPaused = false
        // With killOnClose set, leaving the screen stops the VPN and exits the process; otherwise
        // the task is finished but the process keeps running.
        if (viewModel.killOnClose.value == true) {
            AppLog.d("killOnClose is true")
            closeApp(true)
        } else {
            // Leaving the screen closes the app unless an ad or a dialog is showing
            if (!adShowing && !showingDialog) {
                closeApp()
            }

        }
        super.onPause()
    }

    override fun onDestroy() {
        AppLog.d("on destroy called")
        // If the activity is destroyed while an ad is on screen, the halt path stops the VPN and
        // ends the process.
        if (adShowing) {
            closeApp(true)
        }
        super.onDestroy()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }

    /**
     * Any configuration change delivered here relaunches the activity in a fresh task through
     * restartApp, so resources reload with the pinned font scale.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        restartApp()
        AppLog.d("onConfigurationChanged " + newConfig.uiMode)
    }

    /**
     * Reapplies the font scale pin from onCreate on every start.
     */
    override fun onStart() {
        super.onStart()
        val configuration = resources.configuration
        configuration.fontScale = 1f

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density

        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    /**
     * Each forwarded callback goes to the first fragment in supportFragmentManager; with no
     * fragments the safe call makes it a no-op.
     */
    private fun registerRewardedListener() {
        val rewardedListener = object : RewardedListener {
            override fun onAvailable(placementId: String) {
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onRewardedAvailable()
            }

            override fun onClick(placementId: String) {

            }

            override fun onCompletion(placementId: String, userRewarded: Boolean) {
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)
                    ?.onRewardedCompletion(userRewarded)
                // Handle the completion of a rewarded ad.
            }

            override fun onHide(placementId: String) {
                // Handle the case when the rewarded ad is hidden.
                adShowing = false
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onRewardedHide()
            }

            override fun onRequestStart(placementId: String, requestId: String) {
            }

            // adShowing goes true on show and back to false on hide or show failure, so onPause
            // does not close the app while the ad covers it.
            override fun onShow(placementId: String, impressionData: ImpressionData) {
                // Handle the case when the rewarded ad is shown.
                adShowing = true
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onRewardedShow()
            }

            override fun onShowFailure(
                placementId: String,
                impressionData: ImpressionData
            ) {
                // Handle the case when the rewarded ad show fails.
                adShowing = false
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onRewardedShowFailure()
            }

            override fun onUnavailable(placementId: String) {
                // Handle the case when the rewarded ad is unavailable.
                AppLog.d("")
            }
        }

        // Set the rewarded listener to receive callbacks.
        Rewarded.setRewardedListener(rewardedListener)
    }

    private fun registerInterstitialListener() {

        val interstitialListener = object : InterstitialListener {
            override fun onAvailable(placementId: String) {
                // Handle the case when the interstitial ad is available.
                showMessage("inter loaded")
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)
                    ?.onInterstitialAvailable(placementId)
            }

            // Auto-requesting is turned off for the placement as each request starts, so further
            // loads come only from explicit request calls.
            override fun onRequestStart(placementId: String, requestId: String) {
                Interstitial.disableAutoRequesting(placementId)
                // Handle the start of an interstitial ad request.
                showMessage("inter request start - id : $placementId")

            }

            override fun onShow(placementId: String, impressionData: ImpressionData) {
                // Handle the case when the interstitial ad is shown.
                showMessage("inter show")
                adShowing = true
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onInterstitialShow()
            }

            override fun onShowFailure(
                placementId: String,
                impressionData: ImpressionData
            ) {
                // Handle the case when the interstitial ad show fails.
                adShowing = false
                showMessage("inter show failed")
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)
                    ?.onInterstitialShowFailed(placementId)
            }

            override fun onHide(placementId: String) {
                // Handle the case when the interstitial ad is hidden.
                showMessage("inter hide")
                adShowing = false
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)
                    ?.onInterstitialHide(placementId)

            }

            override fun onClick(placementId: String) {

            }

            override fun onUnavailable(placementId: String) {
                // Handle the case when the interstitial ad is unavailable.
                showMessage("inter load failed placementID : $placementId")
                (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)
                    ?.onInterstitialLoadFailed(placementId)
            }
        }

        // Set the interstitial listener to receive callbacks.
        Interstitial.setInterstitialListener(interstitialListener)
    }

    /**
     * Read only by onPause, where true keeps the app open when the screen is left.
     */
    fun setShowingDialog(show: Boolean) {
        AppLog.d("set showing dialog showingdialog = $show")
        showingDialog = show
    }

    /**
     * Does nothing if the type has no placement, the placement has no id, or no ad is loaded.
     * adShowing is set before show, so the pause caused by the ad's own screen does not close the
     * app.
     */
    fun showInterstitial(adPlacementType: AdPlacementType) {
        val placement = viewModel.getAdPlacement(adPlacementType)
        AppLog.d("Show inter $placement")
        placement?.let {
            it.id?.let { id ->
                if (Interstitial.isAvailable(id)) {
                    AppLog.d("Showing inter $placement")
                    adShowing = true
                    Interstitial.show(id, this)
                }
            }
        }
    }


    fun hideSystemBars() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hides the system bars; a swipe shows them again for a moment.
        windowInsetsController.hide(
            WindowInsetsCompat.Type.systemBars()
        )
    }

    /**
     * Sets the same swipe behaviour as hideSystemBars, so a later hide acts the same.
     */
    fun showSystemBars() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    fun showMessage(message: String) {
        AppLog.d(message)
        if (toastEnabled) {
            Toast.makeText(this@BaseActivity, message, Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Starts the V2Ray service only when a server guid is stored under KEY_SELECTED_SERVER in MMKV
     * main storage; a missing value becomes empty and returns early.
     */
    fun startV2ray() {
        AppLog.d("Startv2ray called")
        val guid = MmkvManager.mainStorage.decodeString(MmkvManager.KEY_SELECTED_SERVER) ?: ""
        if (guid.isNullOrEmpty()) return
        V2RayServiceManager.startV2Ray(this)
    }

    /**
     * Calls addFakeServer, starts V2Ray, waits 200 ms and then stops the service. The sequence
     * runs in lifecycleScope, so it is cancelled if the activity is destroyed before it ends.
     */
    fun stopOtherVpn() {
        viewModel.addFakeServer()
        lifecycleScope.launch {
            startV2ray()
            delay(200)
            stopVpnService()
        }
    }

    /**
     * killOnClose is cleared first, so a later onPause does not take the halt path; the previous
     * server state is then reset and the state shown becomes NOT_CONNECTED before the service
     * stops.
     */
    fun stopVpnService() {
        viewModel.killOnClose.value = false
        viewModel.resetPreServerState()
        viewModel.vpnState.value = VPNState.NOT_CONNECTED
        Utils.stopVService(this)
    }

    /**
     * Guards run in order: the config switch must be true, the SDK not yet started, and the app id
     * not an empty string. Then come SDK start, turning off auto-requests, log level, consent and
     * audience settings, and both listeners.
     */
    fun initAds() {
        AppLog.d("initial sdk called")
        if (viewModel.versionConfig.value?.switch != true) {
            showMessage("ad switch is off")
            return
        }
        if (sdkInitialized) return
        val appID = viewModel.versionConfig.value?.adService?.digitalTurbine?.id
        if (appID?.isEmpty() == true) {
            showMessage("App id is empty")
            return
        }
        AppLog.d("initializing DT - app id - $appID")
        showMessage("initializing DT SDK : $appID")
        a_2.b(appID).e().d()
            .k(this)
        // Turns off auto-requests for every configured placement right after start, so ads load
        // only on request.
        disableAutoRequests()
        InneractiveAdManager.setLogLevel(3)
        InneractiveAdManager.setGdprConsent(true)
        InneractiveAdManager.currentAudienceIsAChild()
        registerInterstitialListener()
        registerRewardedListener()

        sdkInitialized = true
    }

    /**
     * The inner return exits the function with the SDK's answer; a missing placement or id gives
     * false.
     */
    fun isInterstitialAvailable(adPlacementType: AdPlacementType): Boolean {
        val placement = viewModel.getAdPlacement(adPlacementType)
        placement?.let {
            it.id?.let { id ->
                return Interstitial.isAvailable(id)
            }
        }
        return false
    }

    /**
     * Requests only when no ad is loaded for the id, which avoids a duplicate request, then turns
     * off auto-requesting for that id again.
     */
    fun loadInterstitial(adPlacementType: AdPlacementType) {
        val placement = viewModel.getAdPlacement(adPlacementType)
        AppLog.d("load inter called $placement")
        placement?.let {
            it.id?.let { id ->

                if (!Interstitial.isAvailable(id)) {
                    AppLog.d("inter request ID : $id ")
                    Interstitial.request(id)
                    Interstitial.disableAutoRequesting(id)
                }
            }
        }
    }

    /**
     * Each configured placement id must be non-null, because the !! throws otherwise.
     */
    fun disableAutoRequests() {
        val digitalTurbine = viewModel.versionConfig.value?.adService?.digitalTurbine
        digitalTurbine?.inter?.forEach {
            AppLog.d("disabling auto request inter ${it.id}")
            Interstitial.disableAutoRequesting(it.id!!)
        }
        digitalTurbine?.rewarded?.forEach {
            Rewarded.disableAutoRequesting(it.id!!)
        }
    }

    fun popFragment() {
        supportFragmentManager.popBackStack()
    }

    override fun navigate(
        fragment: Fragment,
        addToBackStack: Boolean,
        dataStr: String?,
        dataInt: Int?
    ) {
        // A fresh Bundle replaces any arguments the fragment already had; null values are left
        // out, so the fragment sees no data_str or data_int key.
        val bundle = Bundle()
        dataStr?.let { bundle.putString("data_str", it) }
        dataInt?.let { bundle.putInt("data_int", it) }
        fragment.arguments = bundle

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in, // enter
            R.anim.fade_out, // exit
            R.anim.fade_in, // popEnter
            R.anim.slide_out  // popExit
        )
        // add, not replace: earlier fragments stay in the container beneath the new one, and the
        // first one added stays first in the fragments list.
        transaction.add(R.id.base_fragment_container, fragment)
        if (!addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /**
     * Reads the language code stored under lang in the lang-vpnApp preferences before any
     * resources load. Empty or missing keeps the system locale; otherwise the context is switched
     * to that locale. A null newBase skips super.attachBaseContext.
     */
    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val lang = it.getSharedPreferences("lang-vpnApp", MODE_PRIVATE).getString("lang", "")
            if (lang.isNullOrEmpty())
                super.attachBaseContext(it)
            else {
                val languageWrapper: Context = it.applyLocale(Locale(lang, ""))
                super.attachBaseContext(languageWrapper)
            }
        }
    }

    /**
     * Changes anything only when the language differs, for example a saved de against a current
     * en. It then sets the JVM default locale and updates this context's resources in place; both
     * branches return the same context.
     */
    fun Context.applyLocale(locale: Locale): Context {
        val configuration: Configuration = this.resources.configuration
        val currentLanguage: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0].language
        } else {
            configuration.locale.language
        }
        if (!currentLanguage.equals(locale.language)) {
            Locale.setDefault(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale)
            } else {
                configuration.locale = locale
            }
            val resources: Resources = this.resources
            val metrics: DisplayMetrics = resources.displayMetrics
            resources.updateConfiguration(configuration, metrics)
            return this
        }
        return this
    }

    /**
     * Finishes the activity and removes its task; the broadcast listener is always stopped, while
     * halt also stops the VPN and exits with code 0.
     */
    fun closeApp(halt: Boolean = false) {
        AppLog.d("close app called")
        finishAndRemoveTask()
        finishAffinity()

        viewModel.stopListenBroadcast()
        if (halt) {
            stopVpnService()
            exitProcess(0)
        }
    }


    fun clearBackStack() {
        while (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }

        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * CLEAR_TASK with NEW_TASK starts a new BaseActivity in an emptied task, and finish ends this
     * one. onCreate then runs with a null savedInstanceState and rebuilds the first screen.
     */
    fun restartApp() {
        val i = Intent(this, BaseActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i)
        finish()
    }


    /**
     * The same lookup the ad callbacks use: the first fragment in the fragment manager's list, or
     * null when there are none.
     */
    fun getCurrentFragment(): AdAwareFragment? {
        return supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?
    }

    /**
     * The first fragment is told before the default handling pops the back stack or finishes the
     * activity.
     */
    override fun onBackPressed() {
        (supportFragmentManager.fragments.firstOrNull() as AdAwareFragment?)?.onBackPressed()
        super.onBackPressed()
    }

    /**
     * Reads the first entry of the locale list on API 24 and above, and the single locale field
     * below it.
     */
    fun getLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
    }

    fun getLanguageCode(): String {
        return getLocale().language
    }
}
