/*
 * Draws one Path as a solid fill, scaling its 16-unit grid by cell pixels per unit from the
 * top-left of its bounds. cellFor floors the cell to a whole number of pixels, and the intrinsic
 * size is 16 cells. Alpha and colour filters are ignored, so only color changes the fill.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Fills a path icon drawn on a 16-unit grid, scaled by a cell of whole pixels per unit.
 */
class IconDrawable(
    private val icon: Path,
    private val cell: Float,
    color: Int,
) : Drawable() {
    /** The fill color, read at every draw; setting it redraws. */
    var color = color
        set(value) {
            field = value
            invalidateSelf()
        }

    private val paint = Paint().apply { style = Paint.Style.FILL }

    override fun draw(canvas: Canvas) {
        paint.color = color
        // save and restore keep the translate and scale from affecting later drawing on the same
        // canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Only the bounds' top-left corner is used; the path is not stretched to the bounds' width
        // or height.
        canvas.scale(cell, cell)
        canvas.drawPath(icon, paint)
        canvas.restore()
    }

    /**
     * For example, a cell of 2 gives a 32-pixel intrinsic width and height.
     */
    override fun getIntrinsicWidth() = (cell * TouchIcons.GRID).roundToInt()
    override fun getIntrinsicHeight() = (cell * TouchIcons.GRID).roundToInt()

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * If GameUi.dp returns 40, the cell is floor(2.5) = 2. Any result below 16 still gives 1.
     */
    companion object {
        /** Whole pixels per grid unit for an icon of [size] dp, never below one. */
        fun cellFor(context: Context, size: Float): Float =
            max(1f, floor(GameUi.dp(context, size) / TouchIcons.GRID))
    }
}
