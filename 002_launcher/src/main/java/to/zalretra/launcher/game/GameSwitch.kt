/*
 * Draws a fixed 48 by 26dp box with a square knob and flips its on state on each click, reporting
 * the new state through onChange. Setting on from code also updates isSelected and redraws but
 * does not call onChange.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.roundToInt

/**
 * Pixel-style on/off toggle.
 */
class GameSwitch(context: Context, on: Boolean) : View(context) {
    private val dp = GameUi.dp(context, 1.0f)
    private val paint = Paint()
    var on = on
        set(value) {
            field = value; isSelected = value; invalidate()
        }
    var onChange: ((Boolean) -> Unit)? = null

    init {
        isClickable = true; isFocusable = true; setOnClickListener {
            this.on = !this.on; onChange?.invoke(this.on)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((48f * dp).roundToInt(), (26f * dp).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        paint.color = if (on) GameUi.ACCENT else GameUi.CHIP
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * dp
        paint.color = GameUi.BLOCK
        canvas.drawRect(dp, dp, width - dp, height - dp, paint)
        // The knob sits at the end edge when on and at the start edge when off, so under
        // right-to-left layout it moves left for on; 22dp from the end leaves a 4dp margin beside
        // the 18dp knob.
        val left = if (on && layoutDirection != View.LAYOUT_DIRECTION_RTL || !on && layoutDirection == View.LAYOUT_DIRECTION_RTL) width - 22f * dp else 4f * dp
        paint.style = Paint.Style.FILL
        paint.color = if (on) GameUi.ON_ACCENT else GameUi.MUTED
        canvas.drawRect(left, 4f * dp, left + 18f * dp, height - 4f * dp, paint)
        paint.color = if (on) Color.BLACK else GameUi.BLOCK
        canvas.drawRect(left, height - 7f * dp, left + 18f * dp, height - 4f * dp, paint)
    }
}
