/*
 * Draws a mock screen whose height is 0.45 of its width: a two-tone background, a dark bar centred
 * near the bottom, then each Item's rectangle scaled from fractions of the view to pixels and
 * styled by its kind, and finally an outline. The items and width are fixed at construction, so a
 * different layout needs a new view.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.roundToInt

/**
 * A sketch of the screen with the controls drawn over it where they stand.
 */
internal class GamePreview(
    context: Context,
    private val items: List<Item>,
    private val wide: Float,
) : View(context) {

    /** One control: where it stands, and what to draw (KEY / CROSS / BASE). */
    internal class Item(val at: RectF, val kind: Int)

    private val dp = GameUi.dp(context, 1f)
    private val paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        /**
         * wide is in dp and is capped to the offered width unless unspecified; at 2 px per dp,
         * wide 300 offered 500 px gives a width of 500 and a height of 225.
         */
        var width = (wide * dp).roundToInt()
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = minOf(width, MeasureSpec.getSize(widthMeasureSpec))
        }
        setMeasuredDimension(width, (width * 0.45f).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(42, 66, 76)
        // The upper 55% is one colour and the rest another.
        canvas.drawRect(0f, 0f, w, h * 0.55f, paint)
        paint.color = Color.rgb(36, 56, 43)
        canvas.drawRect(0f, h * 0.55f, w, h, paint)
        // The bar is 3.5% of the width tall and nine times that wide (31.5% of the width),
        // centred, and sits 2 dp above the bottom.
        val inset = w * 0.035f
        val notch = inset * 9f
        paint.color = Color.argb(160, 11, 18, 14)
        canvas.drawRect((w - notch) / 2f, h - inset - 2 * dp, (w + notch) / 2f, h - 2 * dp, paint)

        for (item in items) {
            // Scales the item's fractions to this view's pixel size.
            val r = RectF(
                item.at.left * w,
                item.at.top * h,
                item.at.right * w,
                item.at.bottom * h,
            )
            when (item.kind) {
                BASE -> {
                    paint.style = Paint.Style.FILL
                    paint.color = Color.argb(110, 22, 33, 27)
                    canvas.drawRect(r, paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = dp
                    paint.color = GameUi.BLOCK
                    canvas.drawRect(r, paint)
                }
                CROSS -> {
                    // A plus sign of 10 dp by 2 dp bars, centred on the rectangle, whatever the
                    // rectangle's size.
                    paint.style = Paint.Style.FILL
                    paint.color = GameUi.TEXT
                    canvas.drawRect(
                        r.centerX() - 5 * dp,
                        r.centerY() - dp,
                        r.centerX() + 5 * dp,
                        r.centerY() + dp,
                        paint,
                    )
                    canvas.drawRect(
                        r.centerX() - dp,
                        r.centerY() - 5 * dp,
                        r.centerX() + dp,
                        r.centerY() + 5 * dp,
                        paint,
                    )
                }
                else -> {
                    // A key face with a lighter top strip 12% of its height, at least 1 px tall.
                    paint.style = Paint.Style.FILL
                    paint.color = GameUi.FACE
                    canvas.drawRect(r, paint)
                    paint.color = GameUi.LIGHT
                    val top = r.height() * 0.12f
                    canvas.drawRect(r.left, r.top, r.right, r.top + maxOf(1f, top), paint)
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = maxOf(1f, dp * 0.75f)
                    paint.color = GameUi.BLOCK
                    canvas.drawRect(r, paint)
                }
            }
        }
        // The border is drawn last, so it sits over items that reach the edges.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * dp
        paint.color = GameUi.BLOCK
        canvas.drawRect(dp, dp, w - dp, h - dp, paint)
    }

    companion object {
        const val KEY = 0
        const val BASE = 1
        const val CROSS = 2
    }
}
