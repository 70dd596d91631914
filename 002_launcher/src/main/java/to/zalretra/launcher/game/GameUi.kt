/*
 * Holds the shared colours and builds themed views: text labels, and horizontal or vertical
 * LinearLayouts spaced by an invisible divider drawable. Sizes given in dp are converted with the
 * display density, and text sizes are set in sp.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.text.TextUtils
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Palette and small view helpers for the game screens: dark surface,
 * green accent.
 */
object GameUi {
    val TEXT = Color.rgb(230, 239, 233); val MUTED = Color.rgb(157, 179, 166)
    val SURFACE = Color.rgb(22, 33, 27); val CHIP = Color.rgb(31, 48, 40)
    val FACE = Color.rgb(67, 88, 75); val ON_FACE = Color.rgb(26, 58, 42); val BLOCK = Color.rgb(11, 18, 14)
    val LIGHT = Color.argb(224, 184, 199, 182); val SOFT_LIGHT = Color.argb(89, 184, 199, 182)
    val ACCENT = Color.rgb(61, 214, 140); val ON_ACCENT = Color.rgb(14, 42, 30)
    val ACCENT_LIGHT = Color.argb(178, 214, 255, 233); val ACCENT_DARK = Color.rgb(28, 122, 78)
    val DANGER = Color.rgb(240, 138, 122); val WARN = Color.rgb(224, 164, 88)

    /**
     * Multiplies by display density, so 10dp on a density-2.0 screen is 20 pixels; px rounds that
     * to whole pixels.
     */
    fun dp(context: Context, value: Float): Float = value * context.resources.displayMetrics.density
    fun px(context: Context, value: Float): Int = dp(context, value).roundToInt()

    fun text(context: Context, word: CharSequence, size: Float, color: Int = TEXT, bold: Boolean = false, clip: Boolean = false): TextView = TextView(context).apply {
        if (clip) { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        text = word
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        typeface = Typeface.create("sans-serif-medium", if (bold) Typeface.BOLD else Typeface.NORMAL)
        isAllCaps = false
    }

    fun row(context: Context, gap: Float = 10f): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Dividers appear only between children, so the gap never pads the outer edges.
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = Gap(px(context, gap))
    }

    fun column(context: Context, gap: Float = 8f): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        dividerDrawable = Gap(px(context, gap))
    }

    /**
     * Zero width with a weight makes the child share the row's leftover space in proportion to its
     * weight.
     */
    fun weighted(weight: Float = 1f): LinearLayout.LayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)

    /**
     * Draws nothing and reports its size in both directions, so one class serves as horizontal or
     * vertical spacing for the divider.
     */
    private class Gap(private val size: Int) : Drawable() {
        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size
        override fun draw(canvas: Canvas) = Unit
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        // Reported as transparent because nothing is drawn.
        @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.TRANSPARENT
    }
}
