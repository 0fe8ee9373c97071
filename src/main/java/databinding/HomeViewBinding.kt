/*
 * Holds typed references to the home layout's views, each looked up once when the binding is
 * built. Every lookup uses requireViewById, so a missing id throws during construction instead of
 * leaving a null field. inflate builds the view tree without attaching it, adds the root to the
 * parent only if asked, and then wraps it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.ui.CircleView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import melmenex.tala.talaievpn.mono.tel.R
import pl.bclogic.pulsator4droid.library.PulsatorLayout

/**
 * View binding of res/layout/home_view.xml, written as the Gradle plugin would generate it.
 */
class HomeViewBinding private constructor(val root: DrawerLayout) {
    /**
     * The layout's root is the drawer itself, so this field is the same object as root.
     */
    val drawerLayout: DrawerLayout = root
    val navigationView: NavigationView = ViewCompat.requireViewById(root, R.id.navigationView)
    val menuButton: Button = ViewCompat.requireViewById(root, R.id.menuButton)
    val shareButton: Button = ViewCompat.requireViewById(root, R.id.shareButton)
    val connectButton: View = ViewCompat.requireViewById(root, R.id.connectButton)
    val circleView: CircleView = ViewCompat.requireViewById(root, R.id.circleView)
    val connectProgress: CircularProgressIndicator = ViewCompat.requireViewById(root, R.id.connectProgress)
    val powerIcon: ImageView = ViewCompat.requireViewById(root, R.id.powerIcon)
    val statusTitle: TextView = ViewCompat.requireViewById(root, R.id.statusTitle)
    val statusDesc: TextView = ViewCompat.requireViewById(root, R.id.statusDesc)
    val timerContainer: LinearLayout = ViewCompat.requireViewById(root, R.id.timerContainer)
    val timerContent: LinearLayout = ViewCompat.requireViewById(root, R.id.timerContent)
    val timerText: TextView = ViewCompat.requireViewById(root, R.id.timerText)
    val serverImage: ImageView = ViewCompat.requireViewById(root, R.id.serverImage)
    val textSwitcher: TextSwitcher = ViewCompat.requireViewById(root, R.id.textSwitcher)
    val ipInfoText: TextView = ViewCompat.requireViewById(root, R.id.ipInfoText)
    val refreshIpButton: Button = ViewCompat.requireViewById(root, R.id.refreshIpButton)
    val defaultBanner: LinearLayout = ViewCompat.requireViewById(root, R.id.defaultBanner)
    val shareCard: PulsatorLayout = ViewCompat.requireViewById(root, R.id.shareCard)
    val shareCardText: TextView = ViewCompat.requireViewById(root, R.id.shareCardText)
    val adContainer: LinearLayout = ViewCompat.requireViewById(root, R.id.adContainer)
    val adImage: ImageView = ViewCompat.requireViewById(root, R.id.adImage)
    val adTitle: TextView = ViewCompat.requireViewById(root, R.id.adTitle)
    val adDescription: TextView = ViewCompat.requireViewById(root, R.id.adDescription)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeViewBinding {
            // With attachToParent false, inflate returns the inflated view rather than the parent.
            // The cast on the last line depends on this, so the view is added by hand afterwards.
            val root = inflater.inflate(R.layout.home_view, parent, false)
            // When parent is null, a request to attach is ignored and the returned binding's root
            // stays detached.
            if (attachToParent) parent?.addView(root)
            // This throws ClassCastException when the root of home_view is not a DrawerLayout, and
            // every view-typed field above throws likewise when its id names another view type.
            return HomeViewBinding(root as DrawerLayout)
        }
    }
}
