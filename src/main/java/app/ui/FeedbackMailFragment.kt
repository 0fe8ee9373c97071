/*
 * Builds a text feedback form entirely in code: a vertical column with a header, a description, a
 * bordered 100 dp text box, and a row holding a cancel button and a wider send button. Send passes
 * rating 0 and the box's current text to the listener's onRatingSelected, while cancel calls
 * onCancel. With a null listener both buttons do nothing.
 */
package app.ui

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import melmenex.tala.talaievpn.mono.tel.R

/**
 * Text feedback form. The typed message goes to the same listener type the rating screen uses.
 * A copy the framework restores has no listener; RatingBottomSheet replaces it with a new one.
 */
class FeedbackMailFragment(private val listener: RatingBottomSheet.RatingListener? = null) : Fragment() {
    /**
     * Width 0 with a weight lets the row split its free width by weight. Cancel gets 1 part and
     * send gets 2, so send takes two thirds. The margins set here are replaced below by 5 dp on
     * all four sides.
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
            // A null outline provider leaves the button with no outline, so it casts no elevation
            // shadow.
            outlineProvider=null
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_bold)
            layoutParams = btnParams
            setPadding(innerPadding, innerPadding, innerPadding, innerPadding)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
            setBackgroundResource(R.drawable.round_btn)
        }
    }

    private fun onConfirmClick(editText: EditText,view: View) {
        // The text is passed exactly as typed, even when empty, with no check. The rating from
        // this screen is always 0.
        listener?.onRatingSelected(0, editText.getText().toString())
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
        // Root column: full parent width, a height that wraps its children, 16 dp padding and
        // centered content.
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
            text = context.getString(R.string.describe)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.primary_text
                )
            )
            typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_bold)
            // toSp multiplies by the display's scaledDensity, so at a scaledDensity of 2.0 this
            // assigns 16f to textSize.
            textSize = dimensionConverter.toSp(8)
            val padding = dimensionConverter.toPx(5)
            setPadding(padding, padding, padding, padding)
        }
        val descriptionTextView = TextView(context).apply {
            text = context.getString(R.string.describe_body)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.secondary_text
                )
            )
            textSize = dimensionConverter.toSp(6)
            val padding = dimensionConverter.toPx(5)
            setPadding(padding, padding, padding, padding)
        }
        // A fixed 100 dp high box with 5 dp margins. Its border comes from the Material shape
        // drawable below, which replaces the default EditText background.
        val editText = EditText(context).apply {
            val height = dimensionConverter.toPx(100)
            val margin = dimensionConverter.toPx(5)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )
            layoutParams.setMargins(margin,margin,margin,margin)
            this.layoutParams = layoutParams
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setHint("Enter text here")
            // Corner family 0 is the rounded family, so all four corners get a 10 px radius. The 4
            // px stroke in secondary_text forms the border.
            val shapeModel = ShapeAppearanceModel().toBuilder().setAllCorners(0, 10f).build()
            val shape = MaterialShapeDrawable(shapeModel)
            shape.setFillColor(ContextCompat.getColorStateList(requireContext(),R.color.background))
            setHintTextColor(ContextCompat.getColor(requireContext(), R.color.secondary_text))
            shape.setStroke(4f,ContextCompat.getColor(requireContext(),R.color.secondary_text))
            setBackground(shape)

        }
        // The row keeps LinearLayout's default horizontal orientation, so the weighted buttons sit
        // side by side.
        val btnLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }
        val cancel = createButton(1f).apply {
            text = context.getString(R.string.cancel)
        }
        val confirm = createButton(2f).apply {
            text = context.getString(R.string.send_feedback)
            // The lambda holds the EditText itself, so the text is read at the moment of the tap,
            // not when the view is built.
            setOnClickListener { view -> onConfirmClick(editText, view) }
        }
        cancel.apply {
            setOnClickListener { view -> onCancelClick(view) }
        }
        // Adding order sets position: cancel comes before send in the row, and the column stacks
        // header, description, box and row from top to bottom.
        btnLayout.addView(cancel)
        btnLayout.addView(confirm)
        linearLayout.addView(headerTextView)
        linearLayout.addView(descriptionTextView)
        linearLayout.addView(editText)
        linearLayout.addView(btnLayout)
        // The column is returned without being added to the container; the fragment manager
        // attaches it.
        return linearLayout
    }
}
