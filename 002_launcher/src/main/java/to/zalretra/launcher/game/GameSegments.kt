/*
 * Draws ten segments whose lit count tracks an integer between low and high, with the formatted
 * value as text at the far end, and lets a tap or drag set it. Touch x is mapped to a fraction of
 * the bar, snapped to whole steps from low and reported through onChange, while set() changes the
 * value silently. Under right-to-left layout the bar moves to the right and the text to the left.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Horizontal segmented selector for an integer value in fixed steps, with its label beside it.
 */
class GameSegments(
    context: Context,
    private val low: Int,
    private val high: Int,
    private val step: Int,
    start: Int,
    private val show: (Int) -> String = { it.toString() },
) : View(context) {
    private val dp = GameUi.dp(context, 1.0f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val words = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = GameUi.TEXT
        textSize = 13f * context.resources.displayMetrics.scaledDensity
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    var value = start.coerceIn(low, high)
        private set
    var onChange: ((Int) -> Unit)? = null
    var fixed = false

    init {
        isFocusable = true
        contentDescription = show(value)
    }

    // Ten 18dp segments with 3dp gaps make a 207dp bar, plus 10dp and 44dp for the text, so the
    // view is 261dp by 28dp whatever the specs ask.
    override fun onMeasure(width: Int, height: Int) {
        setMeasuredDimension(
            (COUNT * 18f * dp + (COUNT - 1) * 3f * dp + 10f * dp + 44f * dp).roundToInt(),
            (28f * dp).roundToInt(),
        )
    }

    private fun barWidth(): Float = COUNT * 18f * dp + (COUNT - 1) * 3f * dp

    private fun rtl(): Boolean = layoutDirection == View.LAYOUT_DIRECTION_RTL

    override fun onDraw(canvas: Canvas) {
        // With low 0, high 100 and value 35 the lit count is 3.5, rounded to 4; an empty range
        // lights all ten.
        val span = high - low
        // Number of lit segments, rounded to the nearest one.
        val count = if (span == 0) COUNT else (((value - low).toFloat() / span) * COUNT).roundToInt().coerceIn(0, COUNT)
        val top = 6f * dp
        val box = 16f * dp
        val left0 = if (rtl()) width - barWidth() else 0f
        for (index in 0 until COUNT) {
            val x = left0 + index * 21f * dp
            val slot = if (rtl()) (COUNT - 1) - index else index
            // Any value above low lights at least one segment; slot counts from the start edge, so
            // under RTL the lit run grows from the right.
            val on = slot < max(count, if (value > low) 1 else 0)
            paint.style = Paint.Style.FILL
            paint.color = if (on) GameUi.ACCENT else GameUi.CHIP
            canvas.drawRect(x, top, x + 18f * dp, top + box, paint)
            if (on) {
                paint.color = GameUi.ACCENT_LIGHT
                canvas.drawRect(x, top, x + 18f * dp, top + 3f * dp, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * dp
            paint.color = GameUi.BLOCK
            canvas.drawRect(x + dp, top + dp, x + 17f * dp, top + box - dp, paint)
        }
        val word = show(value)
        words.textAlign = if (rtl()) Paint.Align.LEFT else Paint.Align.RIGHT
        canvas.drawText(
            word,
            if (rtl()) 0f else width.toFloat(),
            top + box / 2f - (words.ascent() + words.descent()) / 2f,
            words,
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A fixed selector still shows its value but ignores touches.
        if (fixed) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Keep the parent from intercepting the touch while dragging.
            parent?.requestDisallowInterceptTouchEvent(true)
            val barLeft = if (rtl()) width - barWidth() else 0f
            val fraction = ((event.x - barLeft) / barWidth()).coerceIn(0f, 1f)
            val mirrored = if (rtl()) 1f - fraction else fraction
            // The span is divided by step before scaling: with low 0, high 100 and step 10, a
            // touch at 0.46 of the bar gives 4.6, rounded to 5 steps, which is value 50.
            val raw = low + (mirrored * ((high - low) / step)).roundToInt() * step
            val next = raw.coerceIn(low, high)
            if (next != value) {
                value = next; contentDescription = show(next); onChange?.invoke(value); invalidate()
            }
            return true
        }
        // Release goes through performClick for accessibility; a selector that is not fixed
        // consumes every event, so the whole gesture keeps arriving here.
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick(); return true
    }

    // Does not call onChange, so code can set the value without the listener hearing it back.
    fun set(next: Int) {
        value = next.coerceIn(low, high); contentDescription = show(value); invalidate()
    }

    companion object {
        const val COUNT = 10
    }
}
