package databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import melmenex.tala.talaievpn.mono.tel.R

/**
 * View binding of res/layout/header.xml, written as the Gradle plugin would generate it.
 */
class HeaderBinding private constructor(val root: View) {
    /**
     * requireViewById throws at bind time if the layout lacks version_label, instead of leaving a
     * null field.
     */
    val versionLabel: TextView = ViewCompat.requireViewById(root, R.id.version_label)

    companion object {
        fun bind(view: View): HeaderBinding = HeaderBinding(view)
    }
}
