/*
 * Exercises the home screen's navigation drawer: the language switch and its restart, the rating
 * sheet that sends low ratings to a feedback mail and high ones to the store page, sharing,
 * support mail, and the privacy and terms dialogs. Drawer items are fired through the
 * NavigationView menu. Dialogs are reached through ShadowDialog and sheets through home's child
 * fragments. Buttons inside them are found by text with a recursive walk over the view tree.
 * tearDown puts back the default Locale captured when the test instance was built, so that no
 * change made by a test carries over.
 */
package app

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import app.home.HomeActivity
import app.ui.FeedbackMailFragment
import app.ui.InfoDialog
import app.ui.RatingBottomSheet
import com.google.android.material.navigation.NavigationView
import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.mainApp.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StubServer
import testsupport.AppHarness
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeDrawerTest {
    private val server = StubServer()
    private val locale = Locale.getDefault()
    /**
     * A getter, so each use fetches the preferences of the current application instance.
     */
    private val langPrefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server.start()
        langPrefs.edit().putString("lang", "en").commit()
    }

    @After
    fun tearDown() {
        server.stop()
        Locale.setDefault(locale)
    }

    private fun openHome(): Pair<BaseActivity, HomeActivity> {
        val activity = AppHarness.launch(server.baseUrl).get()
        assertTrue(AppHarness.pump { AppHarness.home(activity)?.view != null })
        return activity to AppHarness.home(activity)!!
    }

    /**
     * Depth-first list of a view and all its descendants, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * First Button in that tree whose text matches exactly. Throws if there is none.
     */
    private fun button(root: View, text: String) = views(root).first { it is Button && it.text.toString() == text }

    /**
     * Fires the drawer menu item as a tap would, without opening the drawer.
     */
    private fun select(home: HomeActivity, id: Int) =
        home.requireView().findViewById<NavigationView>(R.id.navigationView)!!.menu.performIdentifierAction(id, 0)

    /** Waits for the rating sheet that [home] shows with its stars. */
    private fun sheet(home: HomeActivity): RatingBottomSheet {
        // Only a sheet that is added and already has a RatingBar in its view counts. A sheet not
        // yet laid out, or no longer added, is skipped.
        var sheet: RatingBottomSheet? = null
        assertTrue(AppHarness.pump {
            sheet = home.childFragmentManager.fragments.filterIsInstance<RatingBottomSheet>()
                .firstOrNull { s -> s.isAdded && s.view?.let { v -> views(v).any { it is RatingBar } } == true }
            sheet != null
        })
        return sheet!!
    }

    private fun rate(sheet: RatingBottomSheet, stars: Float): RatingBottomSheet {
        val view = sheet.requireView()
        // Exactly one RatingBar is expected. The stars are set on it directly before confirm is
        // pressed.
        views(view).filterIsInstance<RatingBar>().single().rating = stars
        button(view, sheet.getString(R.string.confirm_rate)).performClick()
        return sheet
    }

    /**
     * Checks that the outer intent is a chooser and returns the intent wrapped in its
     * EXTRA_INTENT. It uses the deprecated one-argument getParcelableExtra, hence the suppression.
     */
    private fun chosen(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun languageChoiceIsStoredAndAppliedAfterRestart() {
        val (activity, home) = openHome()
        select(home, R.id.language)
        // Choosing the language already in use stores it but starts no activity.
        button((ShadowDialog.getLatestDialog() as InfoDialog).baseLayer!!, "English").performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("en", langPrefs.getString("lang", ""))

        select(home, R.id.language)
        // The button with this label stores fa and restarts the app.
        button((ShadowDialog.getLatestDialog() as InfoDialog).baseLayer!!, "\u0641\u0627\u0631\u0633\u06cc").performClick()
        assertEquals("fa", langPrefs.getString("lang", ""))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(BaseActivity::class.java.name, restart.component!!.className)
        // Both flags must be set. Masking with them ignores any other flags on the intent.
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, restart.flags and flags)
        assertTrue(activity.isFinishing)
        // Building BaseActivity from the restart intent must apply the stored fa to its resources.
        val relaunched = Robolectric.buildActivity(BaseActivity::class.java, restart).create().get()
        assertEquals("fa", relaunched.resources.configuration.locales[0].language)
    }

    @Test
    fun rateSendsLowRatingsToFeedbackMailAndHighRatingsToStore() {
        val (activity, home) = openHome()
        val vm = AppHarness.viewModel(activity)
        fun rate(stars: Float): RatingBottomSheet {
            select(home, R.id.rate)
            return rate(sheet(home), stars)
        }

        // Three stars opens a FeedbackMailFragment inside the sheet rather than leaving the app.
        val low = rate(3f)
        assertTrue(AppHarness.pump { (low.childFragmentManager.fragments.singleOrNull() as? FeedbackMailFragment)?.view != null })
        val form = low.childFragmentManager.fragments.single().requireView()
        // Sending with an empty text starts nothing.
        button(form, activity.getString(R.string.send_feedback)).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        views(form).filterIsInstance<EditText>().single().setText("too slow")
        button(form, activity.getString(R.string.send_feedback)).performClick()
        val mail = chosen(shadowOf(activity).nextStartedActivity)
        // The mail opens through a chooser with the typed text URL-encoded in the body, so "too
        // slow" becomes too%20slow. The sheet then closes, and the user does not count as rated.
        assertTrue(mail.dataString!!.startsWith("mailto:") && "body=too%20slow" in mail.dataString!!)
        assertTrue(AppHarness.pump { !low.isAdded })
        assertFalse(vm.getUserHasRated())

        // Four stars opens the store page for the app's package and marks the user as rated.
        rate(4f)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=melmenex.tala.talaievpn.mono.tel", store.dataString)
        assertTrue(vm.getUserHasRated())
    }

    @Test
    fun rateSheetAndFeedbackFormAreRebuiltWorkingWhenTheActivityIsRecreated() {
        // Keeps the controller so that recreate() can rebuild the activity. home() is looked up
        // again after each recreation.
        val controller = AppHarness.launch(server.baseUrl)
        fun home() = AppHarness.home(controller.get())!!
        assertTrue(AppHarness.pump { AppHarness.home(controller.get())?.view != null })
        select(home(), R.id.rate)
        sheet(home())
        controller.recreate()
        // The sheet rebuilt after recreation must still handle a low rating.
        val low = rate(sheet(home()), 3f)
        assertTrue(AppHarness.pump { (low.childFragmentManager.fragments.singleOrNull() as? FeedbackMailFragment)?.view != null })
        // Recreating while the feedback form is open must still leave a working sheet whose high
        // rating reaches the store.
        controller.recreate()
        rate(sheet(home()), 4f)
        assertEquals("market://details?id=melmenex.tala.talaievpn.mono.tel", shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun drawerItemsOpenChannelShareDialogsAndSupportMail() {
        val (activity, home) = openHome()
        val vm = AppHarness.viewModel(activity)
        select(home, R.id.telegram_channel)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        select(home, R.id.share)
        val share = chosen(shadowOf(activity).nextStartedActivity)
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text comes from the play config served by the stub.
        assertEquals("Try Talaie VPN (play config): https://example.org/stand-in/app", share.getStringExtra(Intent.EXTRA_TEXT))

        select(home, R.id.support)
        assertTrue(chosen(shadowOf(activity).nextStartedActivity).dataString!!.startsWith("mailto:"))

        // Each legal item opens an InfoDialog with its own title and body. Its key reads as "show"
        // until continue is pressed, and pressing continue also closes the dialog.
        for ((id, key, texts) in listOf(
            Triple(R.id.privacy, "privacy_dialog", R.string.privacy_title to R.string.privacy_body),
            Triple(R.id.terms, "terms_dialog", R.string.terms_title to R.string.terms_body)
        )) {
            select(home, id)
            val dialog = ShadowDialog.getLatestDialog() as InfoDialog
            assertEquals(activity.getString(texts.first), dialog.titleView!!.text.toString())
            assertEquals(activity.getString(texts.second), dialog.bodyView!!.text.toString())
            assertTrue(vm.isShowDialog(key))
            button(dialog.baseLayer!!, activity.getString(R.string.continue_btn)).performClick()
            assertFalse(vm.isShowDialog(key))
            assertFalse(dialog.isShowing)
        }
    }
}
