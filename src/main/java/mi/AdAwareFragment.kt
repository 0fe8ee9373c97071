package mi

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ads.AdPlacementType
import codec.TextCodec
import melmenex.tala.talaievpn.mono.tel.mainApp.BaseActivity
import melmenex.tala.talaievpn.mono.tel.v2.viewmodel.MainViewModel

/**
 * A screen hosted by BaseActivity: it hears the ad callbacks BaseActivity relays to its first
 * fragment and reaches the activity's VPN, ad and navigation calls.
 */
abstract class AdAwareFragment : Fragment() {
    /**
     * activityViewModels: all fragments of the activity share one MainViewModel.
     */
    private val viewModel: MainViewModel by activityViewModels()

    /**
     * Throws if the host is not a BaseActivity or the fragment is not attached.
     */
    private val base: BaseActivity get() = requireActivity() as BaseActivity

    /**
     * The hooks are empty by default; a fragment overrides only those it reacts to.
     */
    open fun onRewardedAvailable() {}
    open fun onRewardedCompletion(userRewarded: Boolean) {}
    open fun onRewardedHide() {}
    open fun onRewardedShow() {}
    open fun onRewardedShowFailure() {}
    open fun onInterstitialAvailable(adId: String) {}
    open fun onInterstitialShow() {}
    open fun onInterstitialShowFailed(adId: String) {}
    open fun onInterstitialHide(adId: String) {}
    open fun onInterstitialLoadFailed(adId: String) {}
    open fun onBackPressed() {}

    fun viewModel(): MainViewModel = viewModel

    fun isAdReady(type: AdPlacementType) = base.isInterstitialAvailable(type)

    fun showAd(type: AdPlacementType) = base.showInterstitial(type)

    fun loadAd(type: AdPlacementType) = base.loadInterstitial(type)

    fun startVpn() = base.startV2ray()

    fun stopVpn() = base.stopVpnService()

    fun closeApp() = base.closeApp()

    fun exitApp(halt: Boolean) = base.closeApp(halt)

    fun goBack() = base.popFragment()

    fun currentFragment() = base.getCurrentFragment()

    fun currentLanguage() = base.getLanguageCode()

    fun restartActivity() = base.restartApp()

    fun setRequestingPermission(requesting: Boolean) = base.setShowingDialog(requesting)

    /**
     * The ad SDK is started once the tunnel is up; initAds itself guards against a second start.
     */
    fun onVpnConnected() = base.initAds()

    fun openLink(url: String?) {
        // A null url opens nothing.
        url ?: return
        launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun launchIntent(intent: Intent) {
        // startActivity throws ActivityNotFoundException when no app handles the intent.
        startActivity(intent)
    }

    /**
     * Opens a mail app with the feedback text, addressed as the drawer's support item is.
     */
    fun sendReview(text: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The body is URI-encoded, so line breaks and & in the text stay inside the body.
            data = Uri.parse(
                "mailto:?subject=REVIEW&body=" + Uri.encode(text) + "&to=" + TextCodec.decode("E2=26:GA?oAC@E@?]>6")
            )
        }
        // The chooser lets the user pick the mail app each time.
        launchIntent(Intent.createChooser(intent, "Send mail..."))
    }

    /**
     * Opens the app's store page and records that the user has rated.
     */
    fun onStartRate() {
        // Recorded before the store opens, so it counts even if opening the link throws.
        viewModel.setUserHasRated()
        openLink("market://details?id=" + requireContext().packageName)
    }
}
