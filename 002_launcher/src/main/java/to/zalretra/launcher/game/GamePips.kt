/*
 * Draws a row of count boxes, each 22 dp wide with 6 dp gaps and 8 dp tall; boxes up to at are
 * filled with the accent colour and every box is outlined.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.roundToInt

/**
 * The current step shown as a row of boxes, filled up to the current one.
 */
internal class GamePips(context: Context, private val count: Int) : View(context) {

    /** The step out of count-1 that is current. Past the end, every box is on. */
    var at = 0
        set(value) {
            field = value
            invalidate()
        }

    private val dp = GameUi.dp(context, 1f)
    private val paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val gap = 6 * dp
        // For example, count 4 gives 4×22 + 3×6 = 106 dp.
        val width = (count * dp * 22 + (count - 1) * gap).roundToInt()
        setMeasuredDimension(width, (8 * dp).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        val step = 22 * dp + 6 * dp
        // Read the way the row is laid out: a right to left screen counts in from its own
        // right edge.
        val mirrored = layoutDirection == LAYOUT_DIRECTION_RTL
        for (i in 0 until count) {
            // Mirrored, box i is placed from the right; adding 6 dp removes the trailing gap, so
            // box 0 ends flush at the right edge.
            val left = if (mirrored) width - (i + 1) * step + 6 * dp else i * step
            paint.style = Paint.Style.FILL
            // Uses i <= at, so at 0 fills the first box and a negative at fills none.
            paint.color = if (i <= at) GameUi.ACCENT else GameUi.CHIP
            canvas.drawRect(left, 0f, left + 22 * dp, height.toFloat(), paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * dp
            paint.color = GameUi.BLOCK
            canvas.drawRect(left + dp, dp, left + 22 * dp - dp, height - dp, paint)
        }
    }
}
