/*
 * Builds a dialog in code on top of one inflated layout, filling it by DialogType with an icon,
 * title and body, a spinner, or a scrolling language list. All layout work happens in init: it
 * creates the icon, title and body views, lets the type branch fill or attach them, assembles
 * header and body for most types, then sets the content view. Afterward, callers can append
 * buttons, texts, link texts and spacers, which land in baseLayer below what init added.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.progressindicator.CircularProgressIndicator

import melmenex.tala.talaievpn.mono.tel.R
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

import java.util.Locale

class InfoDialog(
    context: Context,
    private val type: DialogType,
    private val update: Data.Update? = null,
    private val listener: LanguageSelectListener? = null
) : Dialog(context) {

    /**
     * Root of the inflated layout; it holds baseLayer and header and is passed to setContentView
     * at the end of init.
     */
    private var rootView: View? = null
    /**
     * Receives the body, spinner or language list, and every view appended later by addButton,
     * addText, addLinkText and addSpacer.
     */
    var baseLayer: LinearLayout? = null
        private set
    var titleView: TextView? = null
        private set
    var bodyView: TextView? = null
        private set
    private var iconView: ImageView? = null
    /**
     * The setter's JVM name is changed because a property named isCancelable would otherwise
     * compile to setCancelable(boolean) and clash with Dialog's method. The setCancelable(false)
     * calls in init go straight to Dialog and leave this field true.
     */
    var isCancelable = true
        @JvmName("setCancelableFlag") set(value) {
            field = value
            setCancelable(value)
        }
    private var header: LinearLayout? = null

    /**
     * Receives the code key and display label of the tapped Lang button, before the dialog
     * dismisses itself.
     */
    interface LanguageSelectListener {
        fun onSelected(key: String, value: String)
    }

    /**
     * Loading, LoadingText and Lang build their own content and skip the shared header-and-body
     * assembly. Every other type gets the header row and body text.
     */
    enum class DialogType {
        DC,
        Update,
        NoNet,
        Loading,
        Lang,
        NotConnected,
        Permission,
        RewardSpeed,
        RewardTime ,
        RewardLoadFail,
        RewardTimeEarned,
        RewardSpeedEarned,
        LoadingText,
        TermsAndCondition,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    init {
        // Initialize the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootView = layoutInflater.inflate(R.layout.dialog, null)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setWindowAnimations(R.style.DialogAnimation)
        baseLayer = rootView?.findViewById(R.id.baseLayer)
        header = rootView?.findViewById(R.id.header)
        // Created before the type branch so each branch can fill them. They are attached only
        // afterward, in the shared assembly or inside the Lang branch.
        iconView = createIcon()
        titleView = createTitleText()
        bodyView = createBodyText()

        when (type) {
            // Spinner only; title and body are never attached, though addText can still append
            // text. Unlike Loading, the root keeps its minimum size and padding.
            DialogType.LoadingText -> {
                val view = CircularProgressIndicator(context).apply {
                    setIndicatorColor(ContextCompat.getColor(context, R.color.blue))
                    isIndeterminate = true
                    indicatorSize = dp(60)
                }
                // Back press and outside touches no longer close it, so code must call dismiss.
                setCancelable(false)
                baseLayer?.addView(view)
            }

            // Only the icon is set. The empty body is still attached below, so any text must come
            // from titleView, bodyView or the add methods.
            DialogType.TermsAndCondition -> {
                iconView?.setImageResource(R.drawable.ic_check)
            }

            DialogType.RewardSpeedEarned -> {
                iconView?.setImageResource(R.drawable.ic_check)
                titleView?.setText(R.string.title_reward_speed_earned)
                bodyView?.setText(R.string.body_reward_speed_earned)
            }

            DialogType.RewardLoadFail -> {
                titleView?.setText(R.string.title_reward_fail)
                bodyView?.setText(R.string.body_reward_fail)
                iconView?.setImageResource(R.drawable.baseline_sentiment_very_dissatisfied_24)
            }

            DialogType.RewardTimeEarned -> {
                titleView?.setText(R.string.title_reward_time_earned)
                bodyView?.setText(R.string.body_reward_time_earned)
                iconView?.setImageResource(R.drawable.ic_check)
            }

            DialogType.RewardSpeed -> {
                titleView?.setText(R.string.title_more_speed)
                bodyView?.setText(R.string.body_more_speed)
                iconView?.setImageResource(R.drawable.outline_offline_bolt_24)
            }

            DialogType.RewardTime -> {
                titleView?.setText(R.string.title_more_time)
                bodyView?.setText(R.string.body_more_time)
                iconView?.setImageResource(R.drawable.baseline_timer_24)
            }
            DialogType.Permission -> {
                titleView?.setText(R.string.permission_title)
                bodyView?.setText(R.string.permission_body)
                iconView?.setImageResource(R.drawable.ic_alert_circle__1_)
            }
            DialogType.DC -> {
                bodyView?.setText(R.string.dc_body)
                titleView?.setText(R.string.dc_title)
                iconView?.setImageResource(R.drawable.ic_alert_circle__1_)
            }

            DialogType.Update -> {
                iconView?.setImageResource(R.drawable.ic_arrow_up_circle)
                titleView?.setText(R.string.update)
                bodyView?.text = context.getString(R.string.update_desc)
                setCancelable(false)
            }

            DialogType.NoNet -> {
                iconView?.setImageResource(R.drawable.ic_wifi_off)
                titleView?.setText(R.string.no_net_title)
                bodyView?.setText(R.string.no_net)
                setCancelable(false)
            }

            DialogType.NotConnected -> {
                iconView?.setImageResource(R.drawable.ic_alert_circle__1_)
                titleView?.text = context.getString(R.string.title_alert_not_connected)
                bodyView?.text = context.getString(R.string.body_alert_not_conencted)
            }

            // Compact spinner: minimum sizes are cleared, the padding is 10 raw pixels rather than
            // dp, and baseLayer wraps its content width.
            DialogType.Loading -> {
                val view = CircularProgressIndicator(context).apply {
                    setIndicatorColor(ContextCompat.getColor(context, R.color.blue))
                    isIndeterminate = true
                    indicatorSize = dp(60)
                }
                setCancelable(false)
                rootView?.minimumWidth = 0
                rootView?.minimumHeight = 0
                rootView?.setPadding(10, 10, 10, 10)
                baseLayer?.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                baseLayer?.addView(view)
            }

            // Builds its own header because the shared assembly below skips Lang. It never
            // attaches bodyView, so the dialog shows only the header, the list and a spacer.
            DialogType.Lang -> {
                iconView?.setImageResource(R.drawable.ic_globe)
                titleView?.text = context.getString(R.string.language)
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                    header?.gravity = Gravity.RIGHT
                    header?.addView(titleView)
                    header?.addView(iconView)
                } else {
                    header?.addView(iconView)
                    header?.addView(titleView)
                }
                // The vertical list of buttons. The ScrollView takes this single child, and both
                // are 300dp tall.
                val buttonList = LinearLayout(context).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300))
                    orientation = LinearLayout.VERTICAL
                }

                val scroll = ScrollView(context).apply {
                    layoutParams =
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300))
                }
                // linkedMapOf keeps insertion order, so the buttons appear as listed. Each key is
                // the code passed to the listener, and each value is the button label.
                linkedMapOf(
                    "en" to "English",
                    "fa" to "\u0641\u0627\u0631\u0633\u06cc",
                    "ar" to "\u0639\u0631\u0628\u064a",
                    "ru" to "\u0440\u0443\u0441\u0441\u043a\u0438\u0439",
                    "ja" to "\u65e5\u672c",
                    "zh" to "\u4e2d\u56fd\u4eba",
                    "ko" to "\ud55c\uad6d\uc778",
                    "es" to "Espa\u00f1ol",
                    "pt" to "portugu\u00eas",
                    "hi" to "\u0939\u093f\u0902\u0926\u0940",
                    "tr" to "T\u00fcrk\u00e7e",
                    "in" to "Endonezya dili",
                    "de" to "Deutsch"
                ).forEach { item ->
                    val btn = createButton().apply {
                        text = item.value
                        setOnClickListener {
                            listener?.onSelected(item.key, item.value)
                            dismiss()
                        }
                    }
                    buttonList.addView(btn)
                }
                // Entries taller than 300dp scroll inside the ScrollView instead of growing the
                // dialog.
                scroll.addView(buttonList)
                baseLayer?.addView(scroll)
                addSpacer()
            }
        }
        if (type != DialogType.Loading && type != DialogType.Lang && type != DialogType.LoadingText) {
            // In a right-to-left locale, the title is added before the icon and the row is aligned
            // right; otherwise the icon comes first.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                header?.gravity = Gravity.RIGHT

                header?.addView(titleView)
                header?.addView(iconView)
            } else {
                header?.addView(iconView)
                header?.addView(titleView)
            }
            // Attached even when no text was ever set on it.
            baseLayer?.addView(bodyView)
        }
        setContentView(rootView!!)
    }

    private fun runClickListener(clickListener: View.OnClickListener, view: View) {
        clickListener.onClick(view)
    }

    /**
     * Returns a new full-width button with 5dp top and bottom margins. A null outlineProvider
     * leaves it with no outline, so elevation casts no shadow.
     */
    private fun createButton(): Button {
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, dp(5), 0, dp(5))
        val button = Button(context).apply {
            layoutParams = lp
            typeface = ResourcesCompat.getFont(context, R.font.rubik_medium)
            setPadding(dp(5), dp(5), dp(5), dp(5))
            setTextColor(ContextCompat.getColor(context, R.color.primary_text))
            textSize = 15f
            setBackgroundResource(R.drawable.round_btn)
            outlineProvider = null
        }
        return button
    }

    /**
     * A fresh view on each call, used for the main body and for texts appended later.
     */
    private fun createBodyText(): TextView {
        val typeface = ResourcesCompat.getFont(context, R.font.rubik_regular)
        return TextView(context).apply {
            this.typeface = typeface
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.secondary_text))
            setPadding(dp(5), dp(5), dp(5), dp(15))
        }
    }

    /**
     * SRC_IN tints every drawable to primary_text while keeping its shape. A 40dp square with 5dp
     * padding leaves 30dp for the image.
     */
    private fun createIcon(): ImageView {
        val view = ImageView(context)
        view.setColorFilter(
            ContextCompat.getColor(
                context,
                R.color.primary_text
            ), PorterDuff.Mode.SRC_IN
        )
        view.layoutParams = ViewGroup.LayoutParams(dp(40), dp(40))
        view.setPadding(dp(5), dp(5), dp(5), dp(5))
        return view
    }

    /**
     * In a vertical parent the 30dp height sets the gap; in a horizontal one the 20dp width does.
     */
    private fun createSpacer(): Space {
        return Space(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(20), dp(30))
        }
    }

    private fun createTitleText(): TextView {
        val typeface = ResourcesCompat.getFont(context, R.font.rubik_bold)
        return TextView(context).apply {
            this.typeface = typeface
            textSize = 20f
            setTextColor(ContextCompat.getColor(context, R.color.primary_text))
            gravity = Gravity.CENTER
            setPadding(dp(5), dp(5), dp(5), dp(5))
        }
    }

    /**
     * Converts dp to pixels by screen density, truncating the result: at density 2.75, dp(5) is
     * 13.75, which becomes 13.
     */
    fun dp(input: Int) = (input * context.resources.displayMetrics.density).toInt()

    /**
     * Appends after every existing child. A tap goes only to clickListener, so the button does not
     * dismiss the dialog on its own.
     */
    fun addButton(text: String, clickListener: View.OnClickListener) {
        Log.i("mtest", "mdesc : " + this.bodyView)
        val button = createButton().apply {
            this.text = text
            setOnClickListener { runClickListener(clickListener, it) }
        }
        baseLayer?.addView(button)
    }

    fun addSpacer() {
        val space = createSpacer()
        baseLayer?.addView(space)
    }

    /**
     * The whole text becomes one clickable span. LinkMovementMethod routes touches on the span to
     * LinkSpan.onClick; without it, taps do nothing. Unlike addText, no spacer is added first.
     */
    fun addLinkText(text: String, onclick: () -> Unit) {
        val linkSpan = LinkSpan(onclick)
        val newText = createBodyText().apply {
            val spannable = SpannableString(text)
            spannable.setSpan(linkSpan, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.text = spannable
            movementMethod = LinkMovementMethod.getInstance()
        }
        baseLayer?.addView(newText)
    }

    /**
     * Puts a spacer before the text, so repeated calls leave a gap between texts.
     */
    fun addText(text: String) {
        baseLayer?.addView(createSpacer())
        val newText = createBodyText().apply { this.text = text }
        baseLayer?.addView(newText)
    }

    /**
     * Runs the callback on tap. ClickableSpan's default drawing shows the text underlined in the
     * link color.
     */
    class LinkSpan(private val callback: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            callback.invoke()
        }
    }
}
