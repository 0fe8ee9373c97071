/*
 * Shows a non-cancelable bottom sheet that first hosts a rating fragment. For ratings of 0 to 3
 * stars, it replaces that fragment with a feedback mail fragment in the same container. Higher
 * ratings call onStartRate and close the sheet, the mail step passes non-empty text to onSendMail
 * and closes, and cancel at either step closes.
 */
package app.ui

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import melmenex.tala.talaievpn.mono.tel.R

class RatingBottomSheet(
    val onSendMail: (String) -> Unit,
    val onStartRate: () -> Unit
) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        val baseLayout = LinearLayout(context).apply {
            // Container id shared by both fragment transactions; both replace calls must use the
            // same value.
            id = 10101010
            val ctx = this@RatingBottomSheet.context
            if (ctx != null) {
                setBackgroundColor(ctx.getColor(R.color.blue_btn))
            }
            // Asks for the soft keyboard to be shown when the window gets focus.
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        return baseLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ratingFragment = RatingFragment(object : RatingListener {
            override fun onRatingSelected(stars: Int, comment: String?) {
                Log.i("mteststar", "stars $stars")
                if (stars in 0..3) {
                    val mailFragment = FeedbackMailFragment(MailSendListener(this@RatingBottomSheet))
                    childFragmentManager.beginTransaction().apply {
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        replace(10101010, mailFragment)
                    }.commit()
                } else {
                    // Any exception from onStartRate is ignored, and the sheet still closes.
                    try { onStartRate() } catch (_: Exception) {}
                    dismiss()
                }
            }

            override fun onCancel() {
                dismiss()
            }
        })
        childFragmentManager.beginTransaction().apply {
            replace(10101010, ratingFragment)
        }.commit()
    }


    /**
     * Listener for the mail step. The star count is ignored, and a null or empty comment leaves
     * the sheet open.
     */
    class MailSendListener(private val sheet: RatingBottomSheet) : RatingListener {

        override fun onRatingSelected(stars: Int, comment: String?) {

            comment?.let { text ->
                if (text.isNotEmpty()) {
                    // An ActivityNotFoundException from onSendMail is ignored and the sheet still
                    // closes. Any other exception skips the dismiss.
                    try {
                        sheet.onSendMail(text)
                    } catch (_: ActivityNotFoundException) {
                    }
                    sheet.dismiss()
                }
            }
        }

        override fun onCancel() {
            sheet.dismiss()
        }
    }

    interface RatingListener {
        fun onRatingSelected(stars: Int, comment: String?)
        fun onCancel()
    }
}
