/*
 * Builds a full-screen view tree in code and layers it over an activity's content when the WebView
 * needs updating. current reads the active WebView provider, and a caller can pass its package
 * name to show. show picks a light or dark palette from the night-mode flag, stacks an image,
 * three text blocks and a hidden tip inside a scroll view, then adds a "?" toggle and two action
 * buttons. The tip view is shared state: the "?" button toggles it, and the primary button forces
 * it visible when no target opens.
 */
package to.zalretra.launcher

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Full-screen overlay shown when the system WebView is outdated: names the
// installed WebView and offers to update it through the Play Store or, when
// the Play Store can't handle it, through the WebView app's settings page.
object OldWebView {
    /**
     * Caller-supplied strings. title, body and facts become the text blocks, tip fills the
     * popover, store or settings labels the primary button, and close labels the secondary one.
     */
    class Words(
        val title: String,
        val body: String,
        val facts: String,
        val store: String,    // label of the Play Store button
        val settings: String, // fallback label when the Play Store is unavailable
        val close: String,
        val tip: String,
    )

    // Package name, label and version of the current WebView provider.
    // The label falls back to the package name; null when there is no provider.
    fun current(activity: Activity): Triple<String, String, String>? {
        /**
         * Returns null at once when the platform reports no provider.
         */
        val info = WebView.getCurrentWebViewPackage() ?: return null
        /**
         * A null applicationInfo, or a RuntimeException while loading the label, falls back to the
         * package name instead of failing.
         */
        val label = try {
            info.applicationInfo
                ?.loadLabel(activity.packageManager)
                ?.toString()
        } catch (_: RuntimeException) {
            null
        } ?: info.packageName
        /**
         * A missing versionName becomes an empty string, so the triple never holds null.
         */
        return Triple(info.packageName, label, info.versionName ?: "")
    }

    fun show(activity: Activity, words: Words, pkg: String) {
        // Builds nothing for an activity that is finishing or destroyed, since the overlay could
        // never be shown.
        if (activity.isFinishing || activity.isDestroyed) return

        // Only the exact UI_MODE_NIGHT_YES value selects the dark palette, so an undefined night
        // mode uses light colours.
        val dark = (activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // The ARGB literals are Longs above Int range, and toInt keeps their bit pattern:
        // 0xFFF3F5F0 becomes a negative Int whose alpha byte is 0xFF.
        val bg = if (dark) 0xFF0F1712.toInt() else 0xFFF3F5F0.toInt()
        val ink = if (dark) 0xFFE6EFE9.toInt() else 0xFF15231C.toInt()
        val sub = if (dark) 0xFFC9D8CF.toInt() else 0xFF2F4A3C.toInt()
        val facts = if (dark) 0xFF8FA197.toInt() else 0xFF5B6B61.toInt()
        val card = if (dark) 0xFF18231C.toInt() else 0xFFFFFFFF.toInt()
        val warm = if (dark) 0xFF2C3A31.toInt() else 0xFFD6DED8.toInt()
        val accent = if (dark) 0xFF2F9A63.toInt() else 0xFF1E7A4C.toInt()  // primary button fill
        val secondaryText = if (dark) 0xFF7FD3A5.toInt() else 0xFF1E7A4C.toInt()    // secondary button label

        // --- Tip popover (hidden until ?) ---
        val tip = label(activity, words.tip, 14f, ink).apply {
            gravity = Gravity.START
            background = box(activity, card, warm, 12)
            setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12))
            // GONE rather than INVISIBLE, so the hidden tip takes no space in the column until it
            // is toggled.
            visibility = View.GONE
        }

        // --- Body column: zalretra + message + Tip (scrolls on small screens) ---
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        body.addView(ImageView(activity).apply {
            setImageResource(R.drawable.zalretra_think)
        }, LinearLayout.LayoutParams(dp(activity, 128), dp(activity, 128)))
        // Adds a full-width label below the previous child, using the given top margin in dp, so
        // the call order sets the vertical order.
        fun textBlock(text: String, size: Float, color: Int, topDp: Int, bold: Boolean = false) {
            val tv = label(activity, text, size, color, bold)
            body.addView(tv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, topDp) })
        }
        textBlock(words.title, 22f, ink, 12, bold = true)
        textBlock(words.body, 15f, sub, 10)
        textBlock(words.facts, 13f, facts, 10)
        // The tip sits after the facts text and inside the scrolling body, so a long tip can be
        // scrolled.
        body.addView(tip, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(activity, 12) })

        val tipButton = Button(activity).apply {
            text = "?"; setTextColor(sub); setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            background = box(activity, card, warm, 22); stateListAnimator = null
            setOnClickListener {
                // Switches between VISIBLE and GONE; the primary button can also force it visible.
                tip.visibility = if (tip.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        // Pinning the package to com.android.vending makes the intent resolve only when that app
        // handles market URIs.
        fun store(pkg: String): Intent =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
                .setPackage("com.android.vending")
        // Resolved once, when show runs. The result chooses both the primary label and whether the
        // store intent is tried on click.
        val viaPlay = store(pkg).resolveActivity(activity.packageManager) != null

        // --- Full-screen overlay ---
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16))
        }
        root.addView(tipButton, LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)).apply {
            gravity = Gravity.END
        })
        // isFillViewport stretches the frame to the scroll view's height, so CENTER places a short
        // body in the middle; a taller body scrolls instead.
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            val wrap = android.widget.FrameLayout(activity).apply {
                addView(body, android.widget.FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                ))
            }
            addView(wrap)
        }
        // A height of 0 with weight 1 gives the scroll view all the space left after the "?"
        // button and the two action buttons, which keeps those buttons at the bottom.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        root.addView(
            actionButton(
                activity,
                secondaryText,
                accent,
                warm,
                if (viaPlay) words.store else words.settings,
                primary = true
            ) {
                // Try the Play Store page first (when it can be resolved), then
                // the app's settings page; show the tip if neither could be opened.
                val settings = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$pkg")
                )
                val targets = buildList {
                    if (viaPlay) add(store(pkg))
                    add(settings)
                }
                // any stops at the first intent whose startActivity does not throw. For example,
                // with viaPlay true and the store launch throwing, the settings intent is tried
                // next. NEW_TASK is added to each intent before it is launched.
                val opened = targets.any { intent ->
                    try {
                        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        true
                    } catch (_: RuntimeException) {
                        false
                    }
                }
                // Reached only when every target threw; this path can show the tip but never hides
                // it.
                if (!opened) tip.visibility = View.VISIBLE
            }
        )
        root.addView(
            actionButton(
                activity,
                secondaryText,
                accent,
                warm,
                words.close,
                primary = false
            ) {
                // Finishes the activity and also removes its task from the recents list.
                activity.finishAndRemoveTask()
            }
        )

        val frame = FrameLayout(activity).apply {
            setBackgroundColor(bg)
            // Being clickable lets the frame consume touches on its background, so they don't
            // reach the views beneath the overlay.
            isClickable = true
            fitsSystemWindows = true
            addView(root)
        }

        // addContentView layers the frame on top of the existing content instead of replacing it,
        // so each call to show adds another frame.
        activity.addContentView(frame, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    // --- Primitives ---
    private fun dp(activity: Activity, dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), activity.resources.displayMetrics
    ).toInt()

    /**
     * A stroke of 0 means no border. The secondary button passes a fill of 0, which gives a
     * transparent box outlined in warm. The radius is given in dp.
     */
    private fun box(activity: Activity, fill: Int, stroke: Int, radius: Int) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(activity, radius).toFloat()
            if (stroke != 0) setStroke(dp(activity, 1), stroke)
        }

    /**
     * Text is centred and sized in sp; callers may override gravity afterwards, as the tip does.
     */
    private fun label(
        activity: Activity,
        text: String,
        size: Float,
        color: Int,
        bold: Boolean = false
    ) =
        TextView(activity).apply {
        this.text = text; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Primary buttons get white text on the filled box, and secondary buttons get [secondaryText] on the
     * outlined box. The returned button already carries its layout params (full width, 48dp tall,
     * 8dp top margin), which root.addView uses.
     */
    private fun actionButton(
        activity: Activity,
        secondaryText: Int,
        fill: Int,
        warm: Int,
        text: String,
        primary: Boolean,
        onClick: () -> Unit
    ) = Button(activity).apply {
        // isAllCaps false keeps the label's case exactly as given.
        this.text = text; isAllCaps = false; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (primary) 0xFFFFFFFF.toInt() else secondaryText)
        background = if (primary) box(activity, fill, 0, 10) else box(activity, 0, warm, 10)
        // Clearing stateListAnimator drops the default press elevation animation, so the button
        // stays flat.
        stateListAnimator = null
        setOnClickListener { onClick() }
    }.let { btn ->
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)
        )
        lp.topMargin = dp(activity, 8)
        btn.layoutParams = lp
        btn
    }
}
