/*
 * Draws the pointer art on its own in a view that is always 40 dp square. The art is placed about
 * the view's centre at a whole-pixel scale.
 */
package to.zalretra.launcher.game

import android.content.Context
import android.graphics.Canvas
import android.view.View
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The pointer drawn on its own, centred in a 40 dp square.
 */
class ArrowPicture(context: Context, private val size: Int) : View(context) {

    /**
     * Pixels per dp for this display.
     */
    private val dp = GameUi.dp(context, 1f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so a parent cannot shrink or stretch this view.
        setMeasuredDimension((40f * dp).roundToInt(), (40f * dp).roundToInt())
    }

    override fun onDraw(canvas: Canvas) {
        // Whole-pixel scale for the 16-cell art, at least one pixel per cell.
        val scale = floor(size * dp / 16f).coerceAtLeast(1f)
        // Example: size 16 at dp 2 gives scale 2, so the origin sits 10 px left of the centre and
        // 15 px above it.
        PointerArt.draw(
            canvas,
            shape = PointerArt.ARROW,
            x = width / 2f - 5f * scale,
            y = height / 2f - 7.5f * scale,
            size = size,
            dp = dp,
        )
    }
}
