/*
 * Animates a view's layout height over 300 ms, writing each animated Int into layoutParams so the
 * view is laid out again on every frame. collapse shrinks the view to 0 and then hides it.
 * expandCard measures the target height and grows the card toward it, showing the card when the
 * animation starts and the second view when it ends. formatDuration turns a count of seconds into
 * a clock string.
 */
package app.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import java.util.Locale

object CardAnimator {
    private fun shrinkHeightUpdate(view: View, animation: ValueAnimator) {
        val params = view.layoutParams
        // Reassigning layoutParams, rather than only changing its height, is what asks the view
        // for a new layout on each frame.
        params.height = animation.animatedValue as Int
        view.layoutParams = params
    }

    private fun growHeightUpdate(cardView: View, animation: ValueAnimator) {
        val params = cardView.layoutParams
        params.height = animation.animatedValue as Int
        cardView.layoutParams = params
    }

    fun collapse(cardView: View) {
        // Uses the height from the last measure pass. On a view that was never measured this is 0,
        // so nothing visibly shrinks and the view just ends up GONE.
        val initialHeight = cardView.measuredHeight
        val valueAnimator = ValueAnimator.ofInt(initialHeight, 0).apply {
            addUpdateListener { animation -> shrinkHeightUpdate(cardView, animation) }
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300L
            addListener(HideOnEndListener(cardView))
        }
        valueAnimator.start()
    }

    fun expandCard(cardView: View, newTextView: View) {
        newTextView.visibility = View.INVISIBLE
        cardView.visibility = View.INVISIBLE

        // As match_parent width and wrap_content height: the parent's width, any height.
        cardView.measure(
            View.MeasureSpec.makeMeasureSpec((cardView.parent as View).width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val targetHeight = cardView.measuredHeight

        // newTextView was INVISIBLE during the measure above and stays GONE while the card grows.
        // SwapAnimationListener makes it VISIBLE when the animation ends.
        newTextView.visibility = View.GONE
        val valueAnimator = ValueAnimator.ofInt(cardView.height, targetHeight).apply {
            addUpdateListener { animation -> growHeightUpdate(cardView, animation) }
            interpolator = AccelerateDecelerateInterpolator()
            duration = 300L
            addListener(SwapAnimationListener(newTextView, cardView))
        }
        valueAnimator.start()
    }

    class HideOnEndListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
            view.visibility = View.GONE
        }

        override fun onAnimationStart(animator: Animator) {}

        override fun onAnimationCancel(animator: Animator) {}

        override fun onAnimationRepeat(animator: Animator) {}

    }

    class SwapAnimationListener(private val view: View, private val newCard: View) :
        Animator.AnimatorListener {

        override fun onAnimationEnd(animator: Animator) {
            view.visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {
            newCard.visibility = View.VISIBLE
        }
    }

    /**
     * Takes whole seconds. For 3725: 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 3725 % 60 = 5
     * seconds, giving "01:02:05". Hours do not wrap, so 360000 gives "100:00:00".
     */
    fun formatDuration(duration: Long): String {
        val hours = duration / 3600
        val minutes = (duration % 3600) / 60
        val seconds = duration % 60
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}
