/*
 * Paints a block from an integer look code. The face is a cut-corner path, the strips are clipped
 * to that path, and a stroked rim is drawn on a smaller inset copy of it. The CHOSEN look adds a
 * check icon in an accent box. One path and one rect are reused on every draw, and cut overwrites
 * the path each time it is called.
 */
package to.zalretra.launcher.game

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The game's block, drawn in code: a face with cut corners, a light strip at
 * the top, a dark strip at the bottom and a rim one pixel inside the outline.
 * A chosen block also carries a check in a box in its top end corner.
 */
class BlockDrawable(private val dp: Float, look: Int) : Drawable() {

    /**
     * Takes one of the companion look codes. Any other value gets window colours with the smaller
     * 4 dp cut.
     */
    var look: Int = look
        set(value) {
            field = value
            // Asks the host to redraw so the new look appears.
            invalidateSelf()
        }

    /**
     * Anti-aliased paint shared by the face, strips, rim and box. Its style and colour are set
     * again before each use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A separate fill paint without anti-aliasing, so the scaled check cells keep hard edges.
     */
    private val cells = Paint().apply { style = Paint.Style.FILL }
    private val path = Path()
    private val r = RectF()

    /**
     * Rebuilds path as an octagon: the rect with each corner chamfered by c along both edges.
     * Example: a 100 by 40 rect with c 4 starts at (4,0), runs to (96,0), then to (100,4).
     */
    private fun cut(r: RectF, c: Float) {
        path.reset()
        path.moveTo(r.left + c, r.top)
        path.lineTo(r.right - c, r.top)
        path.lineTo(r.right, r.top + c)
        path.lineTo(r.right, r.bottom - c)
        path.lineTo(r.right - c, r.bottom)
        path.lineTo(r.left + c, r.bottom)
        path.lineTo(r.left, r.bottom - c)
        path.lineTo(r.left, r.top + c)
        path.close()
    }

    override fun draw(canvas: Canvas) {
        // bounds is copied into r so that the later inset changes r and leaves bounds as it is.
        r.set(bounds)
        // Nothing to draw for empty bounds.
        if (r.width() <= 0f || r.height() <= 0f) return

        // Example: at dp 2 this gives a 12 px cut for the two window looks and an 8 px cut for all
        // others.
        val cut = when (look) {
            WINDOW, WINDOW_DANGER -> 6
            else -> 4
        } * dp
        // The light top strip is a pixel deeper on keys.
        val light = if (this.look == KEY || this.look == OK || this.look == PRESSED) 5f else 4f
        val face: Int; val top: Int; val bottom: Int; val rim: Int
        when (this.look) {
            KEY -> { face = GameUi.FACE; top = GameUi.LIGHT; bottom = GameUi.BLOCK; rim = GameUi.BLOCK }
            OK, PRESSED -> { face = GameUi.ACCENT; top = GameUi.ACCENT_LIGHT; bottom = GameUi.ACCENT_DARK; rim = GameUi.BLOCK }
            WINDOW -> { face = GameUi.SURFACE; top = GameUi.SOFT_LIGHT; bottom = GameUi.BLOCK; rim = GameUi.BLOCK }
            WINDOW_DANGER -> { face = GameUi.SURFACE; top = GameUi.SOFT_LIGHT; bottom = GameUi.BLOCK; rim = GameUi.DANGER }
            CHOICE -> { face = GameUi.CHIP; top = GameUi.SOFT_LIGHT; bottom = GameUi.BLOCK; rim = GameUi.BLOCK }
            CHOSEN, CHOSEN_PLAIN -> { face = GameUi.ON_FACE; top = GameUi.SOFT_LIGHT; bottom = GameUi.BLOCK; rim = GameUi.ACCENT }
            else -> { face = GameUi.SURFACE; top = GameUi.SOFT_LIGHT; bottom = GameUi.BLOCK; rim = GameUi.BLOCK }
        }

        cut(r, cut)
        paint.style = Paint.Style.FILL
        paint.color = face
        canvas.drawPath(path, paint)

        // The strips are clipped to the face path so that they do not paint over the cut corners.
        canvas.save()
        canvas.clipPath(path)
        paint.color = top
        canvas.drawRect(r.left, r.top, r.right, r.top + light * dp, paint)
        paint.color = bottom
        // The dark bottom strip is always 6 dp deep, whatever the look.
        canvas.drawRect(r.left, r.bottom - 6 * dp, r.right, r.bottom, paint)
        canvas.restore()

        // The rim path is inset by one dp, and the 2 dp stroke straddles it, so the rim runs from
        // the outline to 2 dp inside it.
        r.inset(dp, dp)
        cut(r, cut - dp / 2)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * dp
        paint.color = rim
        canvas.drawPath(path, paint)

        // A check in an accent box at the top end corner, drawn in whole-pixel cells.
        if (this.look == CHOSEN) {
            // The box is 18 dp square and sits 6 dp from the top edge and 6 dp from the end edge,
            // measured on bounds rather than on the inset r.
            val box = 18 * dp
            val boxLeft = if (layoutDirection ==
                android.util.LayoutDirection.RTL
            ) {
                bounds.left + 6 * dp
            } else {
                bounds.right - 6 * dp - box
            }
            val boxTop = bounds.top + 6 * dp

            paint.style = Paint.Style.FILL
            paint.color = GameUi.ACCENT
            canvas.drawRect(boxLeft, boxTop, boxLeft + box, boxTop + box, paint)

            // Whole-pixel cell size that makes the 16-cell check about 12 dp. Example: dp 2.75
            // gives floor(2.0625) = 2, so a 32 px check sits centred in the 49.5 px box with an
            // 8.75 px inset.
            val pixel = floor(12 * dp / 16f).coerceAtLeast(1f)
            cells.color = GameUi.ON_ACCENT
            canvas.save()
            val inset = (box - 16 * pixel) / 2
            // The translation is rounded to whole pixels so that the scaled cells land on the
            // pixel grid.
            canvas.translate(
                (boxLeft + inset).roundToInt().toFloat(),
                (boxTop + inset).roundToInt().toFloat(),
            )
            canvas.scale(pixel, pixel)
            // The check path is drawn in the 16-unit cell space set up by the scale.
            canvas.drawPath(TouchIcons.path("check"), cells)
            canvas.restore()
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    /**
     * Reported as translucent because the cut corners leave pixels transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        /**
         * Look codes read by draw. The two window looks get the 6 dp cut, and KEY, OK and PRESSED
         * get the 5 dp top strip.
         */
        const val WINDOW = 0
        const val KEY = 1
        const val OK = 2
        /**
         * PRESSED is drawn exactly like OK.
         */
        const val PRESSED = 3

        // Chip face with a plain rim.
        const val CHOICE = 4

        // Accent rim and a check box.
        const val CHOSEN = 5

        // A window panel with a danger rim.
        const val WINDOW_DANGER = 6

        // Accent rim without the check box.
        const val CHOSEN_PLAIN = 7
    }
}
