package app.ui

import android.content.Context

class DimensionConverter(private val context: Context) {
    // Method to convert dp to px
    fun toPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()
    /**
     * Unlike toPx, this keeps the fraction: 6sp at scale 2.75 gives 16.5.
     */
    fun toSp(sp:Int):Float = sp*context.resources.displayMetrics.scaledDensity
}
