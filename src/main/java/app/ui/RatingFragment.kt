/*
 * Builds a rating screen in code: a header, a description that includes the app name, a five-star
 * bar, and a row of cancel and wider confirm buttons. The bar's change listener writes the
 * whole-star value into a Ref.IntRef that the confirm click also holds. Confirm therefore sends
 * the latest value, with null text, to onRatingSelected. Cancel calls onCancel, and with a null
 * listener neither tap does anything.
 */
package app.ui

import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Ref
import melmenex.tala.talaievpn.mono.tel.R

/**
 * Builds the rating view in code. The chosen rating reaches the listener only when confirm is
 * tapped.
 * A copy the framework restores has no listener; RatingBottomSheet replaces it with a new one.
 */
class RatingFragment(private val listener: RatingBottomSheet.RatingListener? = null) : Fragment() {
    /**
     * Stores the rating as an Int by truncation. With the bar's step of 1 the values are whole
     * stars, so 3.0 becomes 3.
     */
    class RatingChangeListener(val rateCount : Ref.IntRef) : RatingBar.OnRatingBarChangeListener {
        override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
            rateCount.element = rating.toInt()
        }
    }


    /**
     * This is the same weighted button as in the feedback form. Width 0 with weight 1 or 2 splits
     * the row one third to two thirds, the margins end up at 5 dp on all sides, and the null
     * outline provider removes the elevation shadow.
     */
    private fun createButton(weight: Float): Button {
        val dimensionConverter = DimensionConverter(requireContext())

        val btnParams = LinearLayout.LayoutParams(
            0, // Width
            ViewGroup.LayoutParams.WRAP_CONTENT // Height
        ).apply {
            this.weight = weight // Set weight
            setMargins(0, dimensionConverter.toPx(5), 0, dimensionConverter.toPx(5))
        }
        return Button(context).apply {
            val innerPadding = dimensionConverter.toPx(5)
            val margin = dimensionConverter.toPx(5)

            btnParams.setMargins(margin, margin, margin, margin)
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_bold)
            layoutParams = btnParams
            setPadding(innerPadding, innerPadding, innerPadding, innerPadding)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
            setBackgroundResource(R.drawable.round_btn)
            outlineProvider = null
        }
    }

    private fun onConfirmClick(rateCount: Ref.IntRef,view: View) {
        // Reads rateCount at the moment of the tap and passes null as the text.
        listener?.onRatingSelected(rateCount.element, null)
    }

    private fun onCancelClick(view: View) {
        listener?.onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dimensionConverter = DimensionConverter(requireContext())
        val linearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background
                )
            )
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val padding = dimensionConverter.toPx(16)
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
        }

        val headerTextView = TextView(context).apply {
            text = context.getString(R.string.rate_title)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.primary_text
                )
            )
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_bold)
            // toSp scales by scaledDensity, so 8 at a scaledDensity of 2.0 gives 16f.
            textSize = dimensionConverter.toSp(8)
            val padding = dimensionConverter.toPx(5)
            setPadding(padding, padding, padding, padding)
        }
        val descriptionTextView = TextView(context).apply {
            // rate_desc is a format string, and the app name fills its argument.
            text = context.getString(R.string.rate_desc, getString(R.string.app_name))
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.secondary_text
                )
            )
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular)
            textSize = dimensionConverter.toSp(6)
            val padding = dimensionConverter.toPx(5)
            setPadding(padding, padding, padding, padding)
        }
        // A single mutable Int shared by RatingChangeListener and the confirm lambda. It starts at
        // 0.
        val rateCount = Ref.IntRef()
        val ratingBar = RatingBar(context).apply {
            numStars = 5
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Whole-star steps, so the listener receives values such as 1.0 or 4.0.
            stepSize = 1f
            // The cast throws if the theme supplies a progress drawable that is not a
            // LayerDrawable. Layer 0 is the empty-star background, tinted secondary_text. Layers 1
            // and 2 are the secondary and main progress, both tinted primary_text.
            val stars: LayerDrawable = progressDrawable as LayerDrawable
            DrawableCompat.setTint(stars.getDrawable(0), ContextCompat.getColor(requireContext(), R.color.secondary_text))
            DrawableCompat.setTint(stars.getDrawable(1), ContextCompat.getColor(requireContext(), R.color.primary_text))
            DrawableCompat.setTint(stars.getDrawable(2), ContextCompat.getColor(requireContext(), R.color.primary_text))
            // This is set before the listener is attached, so it does not reach rateCount. Until
            // the user moves the bar, rateCount stays 0 even though one star shows.
            rating = 1F
            onRatingBarChangeListener =
                RatingChangeListener(rateCount)
        }
        val btnLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }
        val cancel = createButton(1f).apply {
            text = context.getString(R.string.cancel_rate)
        }
        val confirm = createButton(2f).apply {
            text = context.getString(R.string.confirm_rate)
            setOnClickListener { view -> onConfirmClick(rateCount, view) }
        }
        cancel.apply {
            setOnClickListener { view -> onCancelClick(view) }
        }
        // Cancel sits before confirm in the row, and the column stacks header, description, bar
        // and row in that order.
        btnLayout.addView(cancel)
        btnLayout.addView(confirm)
        linearLayout.addView(headerTextView)
        linearLayout.addView(descriptionTextView)
        linearLayout.addView(ratingBar)
        linearLayout.addView(btnLayout)
        // Returned without being added to the container; the fragment manager attaches it.
        return linearLayout
    }
}
