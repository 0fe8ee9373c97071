/*
 * Implemented by the host activity, which MainActivity casts to when it opens the next screen.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import androidx.fragment.app.Fragment

interface Navigator {
    fun navigate(
        fragment: Fragment,
        addToBackStack: Boolean = false,
        dataStr: String? = null,
        dataInt: Int? = null
    )
}
