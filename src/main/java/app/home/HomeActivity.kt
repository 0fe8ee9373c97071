/*
 * Runs the home screen of a VPN client: the connect button, status visuals, IP info, a countdown
 * card to the automatic disconnect, the drawer menu, and interstitial ads around connecting and
 * disconnecting. A tap goes through connectClicked, which asks for VPN consent and then either
 * shows a BeforeConnect or Splash interstitial or restarts the tunnel on a normal server. The view
 * model's vpnState observer then moves the UI through setConnecting, setConnected and
 * setDisconnected. The interstitial callbacks match the ad id against each placement and check
 * whether progressDialog or disconnectDialog is still showing. That check decides whether to show
 * the ad, end the after-connect phase or stop the tunnel. The shared flags canConnect and
 * resolveReady, and the Job fields that hold timed fallbacks, tie these paths together.
 */
package app.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import databinding.HeaderBinding
import databinding.HomeViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listeners.DoubleClickListener
import logging.AppLog
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.mainApp.Alarm
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.PreServerState
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.VPNState
import app.ui.CardAnimator
import app.ui.InfoDialog
import app.ui.RatingBottomSheet
import codec.TextCodec
import ads.AdPlacementType
import mi.AdAwareFragment

/**
 * Screen fragment that reacts to tunnel state and ad events; the field values set here live across
 * view re-creation, while binding and scope are replaced on each new view.
 */
class HomeActivity : AdAwareFragment() {
    private lateinit var binding: HomeViewBinding


    /**
     * Created in onViewCreated; setConnected arms a one-time disconnect alarm through it and the
     * disconnect button cancels it.
     */
    private var alarm: Alarm? = null
    private var scope: LifecycleCoroutineScope? = null
    private var balloon: Balloon? = null

    /**
     * Set only when the view is created while NOT_CONNECTED; connectClicked cancels it once a
     * connect actually starts.
     */
    private var idleWatchdog: Job? = null

    /**
     * Lets refreshIpInfo run one lookup at a time: false while a lookup coroutine is pending, true
     * again once its result is applied.
     */
    private var resolveReady: Boolean = true
    /**
     * Loading dialog of a fresh connect; whether it is still showing decides if an AfterConnect ad
     * is shown or skipped.
     */
    private var progressDialog: InfoDialog? = null
    private var exitDialog: InfoDialog? = null
    private var firstTimer: CountDownTimer? = null
    private var secondTimer: CountDownTimer? = null
    /**
     * Ticks the after-connect progress bar; the interstitial callbacks cancel it so the ad path,
     * not the timer, ends the phase.
     */
    private var progressJob: Job? = null
    /**
     * Waits disconnectWait seconds before stopping the tunnel; cancelled when a BeforeDisconnect
     * ad arrives or fails to show.
     */
    private var disconnectJob: Job? = null
    private var adJob: Job? = null
    /**
     * Sixty-second limit on a BeforeConnect or Splash ad; while it is active,
     * onInterstitialShowFailed treats the connect-ad flow as still pending.
     */
    private var adWatchdog: Job? = null
    /**
     * Pending expand or collapse of the timer card; each new request cancels the previous one so
     * only the last one runs.
     */
    private var timerCardJob: Job? = null
    /**
     * Loop that redraws the countdown text once a second until it is cancelled.
     */
    private var countdownJob: Job? = null
    /**
     * False from setConnecting until finishConnecting or setDisconnected; while false, taps on the
     * connect controls and double taps on the server image do nothing.
     */
    private var canConnect: Boolean = true
    private var connectRequested = false
    private var langChanged = false
    private var disconnectDialog: InfoDialog? = null
    /**
     * Kept so the next onResume can remove it before adding a new one.
     */
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Registered while the fragment is constructed, as the result API requires. On RESULT_OK,
     * connectClicked runs again, and this time consent is in place so the flow continues; any
     * other result stops the tunnel.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            setRequestingPermission(false)
            if (result.resultCode == Activity.RESULT_OK) {
                connectClicked()
            } else {
                AppLog.d("stopv2ray from request permission")
                stopVpn()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A rating sheet that the framework restores gets the same callbacks it was shown with.
        childFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == RatingBottomSheet::class.java.name)
                    RatingBottomSheet({ text -> sendReview(text) }, { onStartRate() })
                else super.instantiate(classLoader, className)
        }
        // The factory is set before super.onCreate because that call restores child fragments, and
        // restoring them needs the factory.
        super.onCreate(savedInstanceState)
    }

    /**
     * Cancels both timed fallbacks first, so the disconnect timer cannot stop the tunnel and the
     * progress timer cannot end the after-connect phase while the ad is on screen. The ad is shown
     * only if its dialog is still open; if neither match holds, nothing else happens.
     */
    override fun onInterstitialAvailable(adId: String) {
        AppLog.d("Inter loaded home activity")

        val afterConnect = viewModel().getAdPlacement(AdPlacementType.AfterConnect)
        val beforeDisconnect = viewModel().getAdPlacement(AdPlacementType.BeforeDisconnect)
        viewModel().getAdPlacement(AdPlacementType.BeforeConnect)

        disconnectJob?.cancel()
        progressJob?.cancel()

        if (adId == afterConnect?.id) {
            if (progressDialog?.isShowing == true) {
                showAd(AdPlacementType.AfterConnect)
                return
            }
        }

        if (adId == beforeDisconnect?.id) {
            if (disconnectDialog?.isShowing == true) {
                showAd(AdPlacementType.BeforeDisconnect)
                return
            }
        }
    }

    /**
     * Mirrors what closing the ad would have led to, so a failed show does not leave the user
     * stuck behind a dialog or in the connecting state.
     */
    override fun onInterstitialShowFailed(adId: String) {
        AppLog.d("Inter loaded failed home activity")

        val afterConnect = viewModel().getAdPlacement(AdPlacementType.AfterConnect)
        val beforeDisconnect = viewModel().getAdPlacement(AdPlacementType.BeforeDisconnect)
        val beforeConnect = viewModel().getAdPlacement(AdPlacementType.BeforeConnect)
        val splash = viewModel().getAdPlacement(AdPlacementType.Splash)

        disconnectJob?.cancel()
        progressJob?.cancel()



        if (adId == afterConnect?.id) {
            if (progressDialog?.isShowing == true) {
                goToResultScreen()
                return
            }
        }

        if (adId == beforeDisconnect?.id) {
            if (disconnectDialog?.isShowing == true) {
                disconnectDialog?.dismiss()
                AppLog.d("stopv2ray from on inter failed to show")
                stopVpn()
                return
            }
        }

        // For the connect ads, only acts if the watchdog is still running, meaning no earlier path
        // has already handled this connect. It then waits 1 s, stops the tunnel, picks a normal
        // server and starts again.
        if (beforeConnect?.id == adId || adId == splash?.id) {
            if (adWatchdog?.isActive == true) {
                setConnecting()
                adWatchdog?.cancel()
                lifecycleScope.launch {
                    delay(1000)
                    stopVpn()
                    viewModel().selectNormalServerToConnect()
                    startVpn()
                }
            }
        }
    }

    /**
     * Called when an interstitial closes; each placement continues the flow that was waiting on
     * it.
     */
    override fun onInterstitialHide(adId: String) {
        val afterConnect = viewModel().getAdPlacement(AdPlacementType.AfterConnect)
        val beforeDisconnect = viewModel().getAdPlacement(AdPlacementType.BeforeDisconnect)
        val beforeConnect = viewModel().getAdPlacement(AdPlacementType.BeforeConnect)
        val splash = viewModel().getAdPlacement(AdPlacementType.Splash)

        if (afterConnect?.id == adId) {
            if (progressDialog?.isShowing == true) {

                goToResultScreen()

                return
            }
        }

        if (beforeDisconnect?.id == adId) {
            if (disconnectDialog?.isShowing == true) {
                // Runs in a new Main-thread scope that is not bound to the fragment lifecycle, so
                // the dismiss and stop still happen after 1 s even if the view has gone.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000L)
                    disconnectDialog?.dismiss()
                    AppLog.d("stopv2ray from on inter close after 1 second")
                    stopVpn()
                }
                return
            }
        }

        // Unlike the show-failed path, this does not check that the watchdog is active. Sequence:
        // select a normal server, wait 2 s, stop, wait 1 s, start, with the connecting UI
        // reapplied around each stop, about 3 s in total.
        if (beforeConnect?.id == adId || adId == splash?.id) {
            setConnecting()
            adWatchdog?.cancel()
            viewModel().killOnClose.value = true
            lifecycleScope.launch {
                viewModel().selectNormalServerToConnect()
                delay(2000)
                stopVpn()
                setConnecting()
                delay(1000)
                setConnecting()
                startVpn()
            }
        }
    }

    /**
     * Falls back to starting the tunnel directly, but only while adJob is still running.
     */
    override fun onInterstitialLoadFailed(adId: String) {
        if (adJob?.isActive == true) {
            adJob?.cancel()

            startVpn()
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // binding is lateinit, so every method that touches views must run after this.
        binding = HomeViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Registered with viewLifecycleOwner, so the callback is also dropped when the view is
        // destroyed.
        requireActivity()
            .onBackPressedDispatcher
            .addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    AppLog.d("back pressed called ")
                    // While connecting, back asks whether to wait or exit the app, instead of
                    // leaving silently; finishConnecting dismisses this dialog if the connection
                    // completes first.
                    if (viewModel().vpnState.value === VPNState.CONNECTING) {
                        exitDialog = InfoDialog(
                            requireContext(),
                            InfoDialog.DialogType.NotConnected,
                            null,
                            null
                        )
                        exitDialog?.addButton(getString(R.string.btn_wait_more)) {
                            exitDialog?.dismiss()
                        }
                        exitDialog?.addButton(getString(R.string.btn_exit_app)) {
                            exitApp(true)
                        }
                        exitDialog?.show()
                    } else {
                        // On the home screen itself back closes the app; on any other screen it
                        // navigates back.
                        val current = currentFragment()
                        if (current is HomeActivity) {
                            closeApp()
                        } else {
                            goBack()
                        }
                    }
                }
            // The callback from an earlier resume is replaced, not stacked under this one.
            }.also { backCallback?.remove(); backCallback = it })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Must be set before anything below launches coroutines in scope, such as refreshIpInfo
        // and the watchdog.
        scope = viewLifecycleOwner.lifecycleScope
        // A lookup left running from an earlier view of this fragment no longer blocks this one.
        resolveReady = true
        // Created before the vpnState observer is attached, because setConnected uses it.
        alarm = Alarm()

        bindPersonalAd()

        binding.shareCard.setOnClickListener { this.onShareClick() }

        binding.shareButton.setOnClickListener { this.onShareCardClick() }

        // Skips the IP lookup when preServerState is CONNECTED.
        if (viewModel().preServerState.value != PreServerState.CONNECTED) {
            refreshIpInfo()
        }

        binding.refreshIpButton.setOnClickListener { this.onIpRefreshClick() }

        // The drawer header is the first header view, at index 0.
        val headerView = binding.navigationView.getHeaderView(0)
        val inflatedHeader = HeaderBinding.bind(headerView)


        val versionText = getString(R.string.version, "1.0.2 (102)")
        inflatedHeader.versionLabel.let { tv ->
            tv.text = versionText
        }

        binding.serverImage.setOnClickListener(object : DoubleClickListener() {
            override fun onDoubleClick(v: View?) {

                // A new server is searched for only when idle, not busy connecting and the tunnel
                // is not running.
                if (viewModel().preServerState.value == PreServerState.IDLE && canConnect && viewModel().isRunning.value == false) {
                    viewModel().findNewServer()
                }

                AppLog.d("double tap")
            }
        })

        // LiveData delivers the current state once the view is started, so this observer overrides
        // the setDisconnected call made later in this method.
        viewModel().vpnState.observe(viewLifecycleOwner) { state ->
            AppLog.d("New State $state")
            when (state) {


                VPNState.CONNECTING -> {
                    viewModel().killOnClose.value = true
                    setConnecting()
                }

                VPNState.NOT_CONNECTED -> {
                    viewModel().killOnClose.value = false
                    setDisconnected()

                    // The tunnel can be running on a pre-server while the state reads
                    // NOT_CONNECTED; in that case killOnClose is set back to true.
                    if ((viewModel().isRunning.value == true) && viewModel().preServerState.value == PreServerState.CONNECTED) {
                        viewModel().killOnClose.value = true
                    }
                }



                // CONNECTED_BEFORE uses setConnected(false): the connected UI without re-arming
                // the alarm or showing the progress dialog.
                VPNState.CONNECTED_BEFORE -> {
                    viewModel().killOnClose.value = false
                    setConnected(false)
                }

                VPNState.CONNECTED -> {
                    viewModel().killOnClose.value = true
                    setConnected(true)
                }


                else -> {}
            }
        }

        if (viewModel().vpnState.value === VPNState.NOT_CONNECTED) {
            // Stop the tunnel if nothing happens within a minute
            idleWatchdog = scope?.launch {
                delay(60000)
                stopVpn()
            }
        }

        AppLog.d("pre server state : " + viewModel().preServerState.value.toString())


        binding.navigationView.setNavigationItemSelectedListener { item -> onNavItemSelected(item) }

        // Tip balloon that observeSelectedServer shows under the server name when the server
        // changes during CONNECTING.
        val balloonBuilder = Balloon.Builder(requireContext())
        balloonBuilder.setArrowSize(15)
        balloonBuilder.setWidth(BalloonSizeSpec.WRAP)
        balloonBuilder.setHeight(90)
        balloonBuilder.setTextSize(18f)
        balloonBuilder.setCornerRadius(16f)
        balloonBuilder.setPadding(15)
        balloonBuilder.setArrowPosition(0.7f)
        balloonBuilder.setAlpha(0.9f)
        balloonBuilder.setText(getString(R.string.trying))
        balloonBuilder.setTextColorResource(R.color.primary_text)
        balloonBuilder.setTextIsHtml(true)
        balloonBuilder.setBackgroundColorResource(R.color.background)
        balloonBuilder.setBalloonAnimation(BalloonAnimation.OVERSHOOT)
        balloonBuilder.setLifecycleOwner(balloonBuilder.lifecycleOwner)
        balloon = balloonBuilder.build()



        binding.shareCardText.text = getString(R.string.share_card_text, getString(R.string.app_name))

        // The factory must be set before any setText on the switcher, which is why
        // observeSelectedServer is called after it.
        binding.textSwitcher.setFactory(object : ViewSwitcher.ViewFactory {
            override fun makeView(): View {
                return createTextView()

            }
        })

        observeSelectedServer()
        // Initial idle UI; the vpnState observer replaces it with the real state once it is
        // delivered.
        setDisconnected()
        binding.connectButton.setOnClickListener { this.onConnectButtonClick(it) }
        binding.statusDesc.setOnClickListener { this.onPowerButtonClick(it) }
        binding.menuButton.setOnClickListener { this.openDrawer(it) }

        // Only on the first app open with no language saved. Picking another language saves it and
        // restarts; picking the current one saves it and shows the timer after 300 ms.
        if (viewModel().getOpenAppCount() == 1 && !viewModel().isLangSet()) {
            val langDialog = InfoDialog(
                requireContext(),
                InfoDialog.DialogType.Lang,
                null,
                object : InfoDialog.LanguageSelectListener {
                    override fun onSelected(key: String, value: String) {
                        if (key != currentLanguage()) {
                            setLangChanged(true)
                            viewModel().setLang(key)
                            restartActivity()
                        } else {
                            viewModel().setLang(currentLanguage())
                            lifecycleScope.launch {
                                delay(300)
                                showTimer()
                            }
                        }
                    }
                })

            // Not cancelable, so the dialog closes only through a selection or its button.
            langDialog.isCancelable = false

            langDialog.addButton(getString(R.string.close_dialog_update)) {
                onLanguageConfirm(langDialog)
            }
            langDialog.show()
        }
    }


    /**
     * Shows a configured personal ad in place of the default banner. When the ad switch is off,
     * the share button is hidden instead.
     */
    private fun bindPersonalAd() {
        val lang = currentLanguage()
        val personalAd = viewModel().versionConfig.value?.personalAd

        if (personalAd?.switch == true) {

            binding.defaultBanner.visibility = View.GONE

            binding.shareCard.stop()

            val url = personalAd.url
            // A missing lastVersion counts as 0. Below 102 the default banner is still hidden but
            // the ad container is never filled or shown; for example, a null value leaves both
            // areas empty.
            val lastVersion = personalAd.lastVersion ?: 0

            if (lastVersion >= 102) {
                // For Persian the separate percent-encoded fields are decoded; other languages use
                // the plain fields.
                binding.adDescription.text =
                    if (lang == "fa") Uri.decode(personalAd.descFa) else personalAd.desc
                binding.adTitle.text =
                    if (lang == "fa") Uri.decode(personalAd.titleFa) else personalAd.title

                Glide.with(requireActivity().baseContext)
                    .load(personalAd.image)
                    .into(binding.adImage)

                // The image, text, title and container all open the same link.
                binding.adImage.setOnClickListener { this.onAdImageClick(url) }
                binding.adDescription.setOnClickListener { this.onAdDescClick(url) }
                binding.adTitle.setOnClickListener { this.onAdTitleClick(url) }
                binding.adContainer.setOnClickListener { this.onAdButtonClick(url) }
                binding.adContainer.visibility = View.VISIBLE
            }
        } else {
            binding.shareButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Spins the refresh icon a full turn per second around its center, without end, until
     * refreshIpInfo cancels it.
     */
    private val rotateAnimation = RotateAnimation(
        -360f,
        0f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    ).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
    }


    /**
     * The image is loaded once from the current server; later changes update only the switcher
     * text, not the image.
     */
    private fun observeSelectedServer() {
        Glide.with(requireActivity().baseContext)
            .load(viewModel().selectedServer.value?.img)
            .into(binding.serverImage)

        // During CONNECTING a server change shows the balloon for 2 s before the name is updated.
        viewModel().selectedServer.observe(viewLifecycleOwner) { selectedServer ->

            if (viewModel().vpnState.value === VPNState.CONNECTING) {
                balloon?.showAlignBottom(binding.textSwitcher)
                balloon?.dismissWithDelay(2000L)
            }
            selectedServer?.let { binding.textSwitcher.setText(viewModel().getConfigNameForButton(it)) }
        }
    }

    private fun onConnectButtonClick(v: View) {

        connectClicked()
    }

    private fun onPowerButtonClick(v: View) {

        connectClicked()
    }

    private fun onIpRefreshClick() {
        refreshIpInfo()
    }

    private fun onAdImageClick(url: String?) {
        openLink(url)
    }

    private fun onAdDescClick(url: String?) {
        openLink(url)
    }

    private fun onAdTitleClick(url: String?) {
        openLink(url)
    }

    private fun onAdButtonClick(url: String?) {
        openLink(url)
    }

    private fun openDrawer(v: View) {
        binding.drawerLayout.openDrawer(Gravity.LEFT)
    }

    /**
     * Shares the percent-decoded text from the version config through the system chooser.
     */
    private fun shareApp() {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "text/plain"


        share.putExtra(
            Intent.EXTRA_TEXT,
            Uri.decode(viewModel().versionConfig.value?.shareText)
        )

        launchIntent(Intent.createChooser(share, "Send To"))
    }

    /**
     * Ignored while a lookup is running. The icon spins until the result arrives; then the text
     * fades out over 200 ms, reverses back, and is replaced only when that animation ends, about
     * 400 ms later.
     */
    fun refreshIpInfo() {
        if (!resolveReady) {
            return
        }
        binding.refreshIpButton.startAnimation(rotateAnimation)
        resolveReady = false
        scope?.launch {
            val ipInfo = viewModel().getIpInfo()
            val fadeOut = AlphaAnimation(1f, 0f).apply {
                duration = 200
                repeatCount = 1
                repeatMode = Animation.REVERSE
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        binding.ipInfoText.text = ipInfo.toString()
                    }
                })
            }
            binding.ipInfoText.startAnimation(fadeOut)
            binding.refreshIpButton.animation?.cancel()
            // Reset as soon as the animation starts, not when it ends, so a new refresh can begin
            // during the fade.
            resolveReady = true
        }
    }

    /**
     * Builds each view the text switcher swaps in: 18 sp text in the primary color and the app
     * font.
     */
    private fun createTextView(): View {
        return TextView(requireContext()).apply {
            setTextColor(requireContext().getColor(R.color.primary_text))
            textSize = 18f
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_medium)
        }
    }

    fun setLangChanged(value: Boolean) {
        langChanged = value
    }

    /**
     * Blocks further connect taps and shows the connecting visuals; it does not change vpnState
     * itself.
     */
    fun setConnecting() {
        AppLog.d("Set connecting called")
        canConnect = false
        showConnectingState()
    }

    private fun connectClicked() {
        AppLog.d("connectClicked --")
        // Ignores taps while a connect is already in progress.
        if (!canConnect) return
        AppLog.d("connectClicked 2--")
        // prepare returns an intent when user consent for the VPN is still needed, and null when
        // it is already granted.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            setRequestingPermission(true)
            vpnPermissionLauncher.launch(intent)
            return
        }
        AppLog.d("connectClicked 3--")

        if (viewModel().vpnState.value === VPNState.NOT_CONNECTED) {
            AppLog.d("connectClicked 4--")
            setConnecting()

            connectRequested = true

            idleWatchdog?.cancel()


            // The connect ad is used only when an ad is ready and the tunnel is already running;
            // BeforeConnect is preferred over Splash.
            val beforeConnectEnabled = isAdReady(AdPlacementType.BeforeConnect)
            val splashEnabled = isAdReady(AdPlacementType.Splash)

            if ((beforeConnectEnabled || splashEnabled) && viewModel().isRunning.value == true) {

                if (beforeConnectEnabled) {
                    showAd(AdPlacementType.BeforeConnect)
                } else if (splashEnabled) {
                    showAd(AdPlacementType.Splash)
                }


                // Give up if the ad has not been closed within a minute
                adWatchdog = scope?.launch {
                    delay(60000)
                    stopVpn()
                    closeApp()
                }
            } else {
                // Without an ad, a running tunnel is stopped, a normal server is picked, and the
                // start follows 1 s later.
                lifecycleScope.launch {
                    if (viewModel().isRunning.value == true) {
                        stopVpn()
                    }
                    viewModel().selectNormalServerToConnect()
                    delay(1000)
                    startVpn()
                }
            }
        } else if (viewModel().vpnState.value === VPNState.CONNECTED || viewModel().vpnState.value === VPNState.CONNECTED_BEFORE) {
            val disconnectDialog = InfoDialog(requireContext(), InfoDialog.DialogType.DC)
            disconnectDialog.addButton(getString(R.string.dc_btn)) {
                disconnectDialog.dismiss()
                setConnecting()
                alarm?.cancelAlarm(requireContext())

                val beforeDisconnect = viewModel().getAdPlacement(AdPlacementType.BeforeDisconnect)

                // With the BeforeDisconnect placement on, the stop waits for the ad or for
                // disconnectWait seconds. For example, with 5 the loading dialog closes and the
                // tunnel stops after 5000 ms, unless an ad arrives first and cancels
                // disconnectJob.
                if (beforeDisconnect?.switch == true) {
                    val disconnectWait = viewModel().config.value?.disconnectWait!!
                    loadAd(AdPlacementType.BeforeDisconnect)

                    // The local disconnectDialog is the confirmation dialog. This field holds the
                    // loading dialog that onInterstitialAvailable, onInterstitialShowFailed and
                    // onInterstitialHide check with isShowing.
                    this@HomeActivity.disconnectDialog = InfoDialog(
                        requireContext(),
                        InfoDialog.DialogType.LoadingText
                    )
                    this@HomeActivity.disconnectDialog!!.isCancelable = false
                    this@HomeActivity.disconnectDialog?.addText(getString(R.string.disconnecting))
                    this@HomeActivity.disconnectDialog?.show()

                    disconnectJob = scope?.launch {
                        delay(disconnectWait * 1000L)

                        this@HomeActivity.disconnectDialog?.dismiss()
                        stopVpn()
                    }
                } else {
                    this@HomeActivity.stopVpn()

                }
            }

            disconnectDialog.addButton(getString(R.string.cancel)) {

                disconnectDialog.dismiss()
            }
            disconnectDialog.show()
        }
    }

    /**
     * Ends the after-connect phase: clears killOnClose, closes the exit and progress dialogs and
     * cancels both timers. Called when the progress job finishes, when the AfterConnect ad closes
     * or fails, or directly when that placement is off.
     */
    private fun goToResultScreen() {
        AppLog.d("Go to Result")

        viewModel().killOnClose.value = false
        if (exitDialog?.isShowing == true) {
            exitDialog?.dismiss()
        }
        progressDialog?.dismiss()
        firstTimer?.cancel()
        secondTimer?.cancel()
    }


    /**
     * Cancels a pending expand first, so a late expand cannot reopen the card after it collapses;
     * the collapse runs after 300 ms.
     */
    private fun hideTimer() {
        AppLog.d("hie timer")
        timerCardJob?.cancel()

        timerCardJob = lifecycleScope.launch {
            delay(300)
            CardAnimator.collapse(binding.timerContainer)
        }

        countdownJob?.cancel()
    }

    /**
     * Expands the timer card after 300 ms and restarts the countdown, replacing any running one.
     */
    private fun showTimer() {
        AppLog.d("show timer")
        timerCardJob?.cancel()
        timerCardJob = lifecycleScope.launch {
            delay(300)
            CardAnimator.expandCard(binding.timerContainer, binding.timerContent)
        }
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {

            val ad = viewModel().config.value
            // A missing config counts as 1 hour. For example, with dcAfter 1 and a connection that
            // started 600 s ago, the countdown starts at 3600 − 600 = 3000 seconds.
            val dcAfter = ad?.getDcAfter() ?: 1

            // Seconds left until the automatic disconnect
            var duration = ((viewModel().getConnectionStartTime() + dcAfter
                    * 3600) - System.currentTimeMillis() / 1000)
            // Counts down locally, one second per tick, without reading the clock again; it stops
            // only when countdownJob is cancelled or the fragment lifecycle ends.
            while (true) {
                binding.timerText.text = CardAnimator.formatDuration(duration)
                delay(1000)
                duration -= 1
            }
        }
    }

    /**
     * Listener for the drawer's language dialog, with the same choice handling as the first-run
     * dialog.
     */
    private val langChangeCallback = object : InfoDialog.LanguageSelectListener {
        override fun onSelected(key: String, value: String) {
            if (key != currentLanguage()) {
                setLangChanged(true)
                viewModel().setLang(key)
                restartActivity()
            } else {
                viewModel().setLang(currentLanguage())
                lifecycleScope.launch {
                    delay(300)
                    showTimer()
                }
            }
        }
    }

    fun setConnected(freshConnect: Boolean) {


        // Restores canConnect and the connected UI before any alarm or ad handling.
        finishConnecting()

        var afterConnectWait = 0


        // freshConnect is true only for VPNState.CONNECTED. Only then is the disconnect alarm
        // re-armed to dcAfter hours from now, and only then is the progress dialog shown.
        if (freshConnect) {
            val dcAfter = viewModel().config.value?.getDcAfter()
            AppLog.d("alarm - set connected")
            alarm?.cancelAlarm(requireContext())

            val currentTime = System.currentTimeMillis()
            // For example, dcAfter 2 gives 2 × 3600 × 1000 = 7,200,000 ms, so the alarm fires two
            // hours after now.
            val dcAfterMs = dcAfter!! * 3600 * 1000

            val intendedTime = currentTime + dcAfterMs

            alarm?.setOnetimeAlarm(
                requireContext(),
                intendedTime
            )
        }

        val afterConnect = viewModel().getAdPlacement(AdPlacementType.AfterConnect)
        // With the AfterConnect placement off, the method returns here, so no progress dialog is
        // shown and onVpnConnected is not called from this path.
        if (afterConnect?.switch != true) {
            lifecycleScope.launch {
                goToResultScreen()
            }
            return
        }

        // The dialog is built even for CONNECTED_BEFORE but shown only on a fresh connect; the ad
        // callbacks check isShowing, so an unshown dialog skips the ad path.
        progressDialog = InfoDialog(requireContext(), InfoDialog.DialogType.LoadingText)
        val progressBar = LinearProgressIndicator(requireContext())
        progressDialog?.baseLayer?.addView(progressBar)
        progressBar.setIndicatorColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )

        progressDialog?.addText(getString(R.string.checking_connectin))
        progressDialog?.isCancelable = false

        if (freshConnect) {
            progressDialog?.show()
        }

        if (freshConnect) {
            afterConnectWait =
                viewModel().config.value?.afterConnectWait ?: 0
        }

        // The AfterConnect ad is only requested 10 s after onVpnConnected. onInterstitialAvailable
        // shows it only while progressDialog is still up, so it can appear only when
        // afterConnectWait outlasts that delay plus the load time.
        scope?.launch {
            onVpnConnected()
            delay(10000)
            if (freshConnect) {
                loadAd(AdPlacementType.AfterConnect)
            }
        }

        val waitTime = afterConnectWait
        // Integer share per second: for a wait of 8, each tick adds 100 / 8 = 12, so the bar ends
        // at 96. With a wait of 0 the loop never runs and goToResultScreen follows at once.
        val progressPercentage = if (freshConnect && waitTime > 0) 100 / waitTime else 100

        progressJob = scope?.launch {
            var progress = 0
            repeat(waitTime) {
                delay(1000)
                progress += progressPercentage
                progressBar.setProgressCompat(progress, true)
            }
            goToResultScreen()
        }
    }

    /**
     * Allows connecting again and shows the idle visuals.
     */
    private fun setDisconnected() {
        AppLog.d("setDisconnected called")
        canConnect = true
        showDisconnectedState()
    }

    /**
     * Also refreshes the IP and collapses the countdown card.
     */
    private fun showDisconnectedState() {
        binding.circleView.setCircleColor(requireContext().getColor(R.color.btn_disconnected))
        binding.connectProgress.isIndeterminate = false
        binding.powerIcon.setImageResource(R.drawable.ic_power)
        binding.statusTitle.text = getString(R.string.status_title_not_connected)
        binding.statusDesc.text = getString(R.string.status_desc_not_connected)
        refreshIpInfo()
        hideTimer()
    }

    /**
     * Public entry that ends the connecting phase. It closes the back-press exit dialog, which is
     * no longer relevant, and may offer the rating sheet.
     */
    fun finishConnecting() {

        exitDialog?.dismiss()

        canConnect = true
        showConnectedState()
        // The sheet is shown only when the view model says a review should be asked for.
        if (viewModel().isShowReview()) {
            val ratingSheet = RatingBottomSheet({ text -> sendReview(text) },
                { onStartRate() })
            ratingSheet.show(childFragmentManager, "")
        }
    }

    /**
     * Green-state visuals, a fresh IP lookup and the countdown card.
     */
    private fun showConnectedState() {
        binding.circleView.setCircleColor(requireContext().getColor(R.color.btn_connected))
        binding.connectProgress.isIndeterminate = false
        binding.powerIcon.setImageResource(R.drawable.round_pause_24)
        binding.statusTitle.text = getString(R.string.status_title_connected)
        binding.statusDesc.text = getString(R.string.status_desc_connected)
        refreshIpInfo()
        showTimer()
    }

    /**
     * Leaves the power icon as it was and switches the ring to an indeterminate spinner.
     */
    private fun showConnectingState() {
        binding.circleView.setCircleColor(requireContext().getColor(R.color.btn_connecting))
        binding.connectProgress.isIndeterminate = true
        binding.statusTitle.text = getString(R.string.status_title_connecting)
        binding.statusDesc.text = getString(R.string.status_desc_connecting)
    }

    /**
     * The button keeps the current language, saves it as chosen and shows the timer after 300 ms.
     */
    private fun onLanguageConfirm(langDialog: InfoDialog) {
        viewModel().setLang(currentLanguage())
        langDialog.dismiss()
        lifecycleScope.launch {
            delay(300)
            showTimer()
        }
    }

    private fun onShareClick() {
        shareApp()
    }

    private fun onShareCardClick() {
        shareApp()
    }

    /**
     * Closes the drawer first; returns true for every item, so the selection always counts as
     * handled.
     */
    private fun onNavItemSelected(item: MenuItem): Boolean {

        binding.drawerLayout.closeDrawers()
        val itemId = item.itemId

        when (itemId) {
            R.id.telegram_channel -> {
                // The link text is kept encoded and is decoded by TextCodec only when opened.
                openLink(TextCodec.decode("9EEADi^^E]>6^E2=26:GA?2AA"))
            }

            R.id.rate -> {
                RatingBottomSheet({ text -> sendReview(text) }, { onStartRate() })
                    .show(childFragmentManager, "")
            }

            // Opens the language picker, whose choices are handled by langChangeCallback; the
            // button only closes it.
            R.id.language -> {
                val langDialog = InfoDialog(
                    requireContext(),
                    InfoDialog.DialogType.Lang,
                    null,
                    langChangeCallback
                )
                langDialog.addButton(getString(R.string.close_dialog_update)) {
                    langDialog.dismiss()
                }
                langDialog.show()
            }

            R.id.share -> {
                shareApp()
            }

            // Both the link text and the continue button record the dialog under its key through
            // setDialogShow; only the button also closes it.
            R.id.privacy -> {
                val dialog =
                    InfoDialog(requireContext(), InfoDialog.DialogType.TermsAndCondition)
                dialog.titleView?.setText(getString(R.string.privacy_title))
                dialog.bodyView?.setText(getString(R.string.privacy_body))
                dialog.addLinkText(getString(R.string.privacy_title)) {
                    viewModel().setDialogShow("privacy_dialog")
                }
                dialog.addButton(getString(R.string.continue_btn)) {
                    viewModel().setDialogShow("privacy_dialog")
                    dialog.dismiss()
                }
                dialog.show()
            }

            R.id.terms -> {
                val dialog =
                    InfoDialog(requireContext(), InfoDialog.DialogType.TermsAndCondition)
                dialog.titleView?.setText(getString(R.string.terms_title))
                dialog.bodyView?.setText(getString(R.string.terms_body))
                dialog.addLinkText(getString(R.string.terms_title)) {
                    viewModel().setDialogShow("terms_dialog")
                }
                dialog.addButton(getString(R.string.continue_btn)) {
                    viewModel().setDialogShow("terms_dialog")
                    dialog.dismiss()
                }
                dialog.show()
            }

            // Builds a mailto with a fixed subject and a recipient decoded at run time; if no app
            // can handle it, the error is logged instead of crashing.
            R.id.support -> {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(
                        "mailto:?subject=REVIEW&body=&to=" + TextCodec.decode("E2=26:GA?oAC@E@?]>6")
                    )
                }
                try {
                    launchIntent(Intent.createChooser(intent, "Send mail..."))
                } catch (ex: ActivityNotFoundException) {
                    AppLog.exception(ex)
                }
            }
        }

        return true
    }

}
