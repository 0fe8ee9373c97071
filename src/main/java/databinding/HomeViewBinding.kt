package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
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
    val drawerLayout: DrawerLayout = root
    val navigationView: NavigationView = root.findViewById(R.id.navigationView)
    val menuButton: Button = root.findViewById(R.id.menuButton)
    val shareButton: Button = root.findViewById(R.id.shareButton)
    val connectButton: View = root.findViewById(R.id.connectButton)
    val circleView: CircleView = root.findViewById(R.id.circleView)
    val connectProgress: CircularProgressIndicator = root.findViewById(R.id.connectProgress)
    val powerIcon: ImageView = root.findViewById(R.id.powerIcon)
    val statusTitle: TextView = root.findViewById(R.id.statusTitle)
    val statusDesc: TextView = root.findViewById(R.id.statusDesc)
    val timerContainer: LinearLayout = root.findViewById(R.id.timerContainer)
    val timerContent: LinearLayout = root.findViewById(R.id.timerContent)
    val timerText: TextView = root.findViewById(R.id.timerText)
    val serverImage: ImageView = root.findViewById(R.id.serverImage)
    val textSwitcher: TextSwitcher = root.findViewById(R.id.textSwitcher)
    val ipInfoText: TextView = root.findViewById(R.id.ipInfoText)
    val refreshIpButton: Button = root.findViewById(R.id.refreshIpButton)
    val defaultBanner: LinearLayout = root.findViewById(R.id.defaultBanner)
    val shareCard: PulsatorLayout = root.findViewById(R.id.shareCard)
    val shareCardText: TextView = root.findViewById(R.id.shareCardText)
    val adContainer: LinearLayout = root.findViewById(R.id.adContainer)
    val adImage: ImageView = root.findViewById(R.id.adImage)
    val adTitle: TextView = root.findViewById(R.id.adTitle)
    val adDescription: TextView = root.findViewById(R.id.adDescription)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HomeViewBinding {
            val root = inflater.inflate(R.layout.home_view, parent, false)
            if (attachToParent) parent?.addView(root)
            return HomeViewBinding(root as DrawerLayout)
        }
    }
}
