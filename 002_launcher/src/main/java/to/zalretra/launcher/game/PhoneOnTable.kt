/*
 * Draws a table with a device on it, on a fixed 240 by 70 grid whose unit is [dp] pixels. Setting
 * moved redraws the view. When moved is true the device is lifted and turned, and two upright
 * marks appear beside it.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.roundToInt

/** A device lying on a table; when [moved] it tilts and two warning marks appear. */
class PhoneOnTable(context: Context) : View(context) {
    var moved = false
        set(value) { field = value; invalidate() }

    private val dp = GameUi.dp(context, 1f)
    private val paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so the view always asks for exactly 240 by 70 units.
        setMeasuredDimension((240 * dp).roundToInt(), (70 * dp).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        // One Paint is shared by every shape, so style and colour are set again before each group.
        paint.style = Paint.Style.FILL
        paint.color = GameUi.MUTED
        canvas.drawRect(0f, 52 * dp, 240 * dp, 60 * dp, paint) // table
        paint.color = GameUi.FACE
        canvas.drawRect(0f, 57 * dp, 240 * dp, 60 * dp, paint) // front edge
        canvas.drawRect(20 * dp, 60 * dp, 30 * dp, 70 * dp, paint) // foot
        canvas.drawRect(210 * dp, 60 * dp, 220 * dp, 70 * dp, paint) // foot

        canvas.save()
        // save and restore keep the -6 degree turn about (120, 46) to the device alone, so the
        // table and the marks stay unturned.
        if (moved) canvas.rotate(-6f, 120 * dp, 46 * dp)
        // When moved, the device is lifted 6 units, from 40 to 34, so its 12-unit body no longer
        // rests on the table top at 52.
        val top = (if (moved) 34 else 40) * dp
        paint.style = Paint.Style.FILL
        paint.color = GameUi.FACE
        canvas.drawRect(60 * dp, top, 180 * dp, top + 12 * dp, paint)
        paint.color = GameUi.LIGHT
        canvas.drawRect(60 * dp, top, 180 * dp, top + 3 * dp, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * dp
        paint.color = GameUi.BLOCK
        canvas.drawRect(61 * dp, top + dp, 179 * dp, top + 11 * dp, paint) // outline
        canvas.restore()

        if (moved) {
            // warning marks on both sides
            paint.style = Paint.Style.FILL
            paint.color = GameUi.DANGER
            canvas.drawRect(44 * dp, 22 * dp, 48 * dp, 36 * dp, paint)
            canvas.drawRect(192 * dp, 22 * dp, 196 * dp, 36 * dp, paint)
        }
    }
}
