/*
 * Draws the pointer from pixel art on a 16 by 16 grid. Each shape is a list of white pixel
 * coordinates, which the private Shape factory turns once into a white path and an outline path of
 * neighbouring pixels; draw picks one from SHAPES by kind, scales it by a whole number and puts
 * its tip on the given point, reusing one shared Paint.
 */
package to.zalretra.launcher.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The pointer's own artwork. Shapes drawn by hand on a 16-pixel grid:
 * pixel art, 1 bit per pixel, so a shape is plain ASCII and any size scales by
 * an integer factor, snapping to the pixel grid.
 */
object PointerArt {
    /** Size of the design grid in pixels;
     *  everything is laid out and measured in it. */
    private const val GRID = 16

    // Kinds are numbered by their place in SHAPES.
    const val ARROW = 0

    const val IBEAM = 1
    const val CROSSHAIR = 2
    const val HAND = 3
    const val RESIZE_EW = 4
    const val RESIZE_NS = 5
    const val RESIZE_ALL = 6
    const val NOT_ALLOWED = 7

    /** The outline's color: quite dark but not pure black. */
    private val OUTLINE = Color.rgb(0x0B, 0x12, 0x0E)

    private class Shape(
        val white: Path,
        val outline: Path,
        /** Where the tip of the shape is, in grid units. */
        val pointX: Float,
        val pointY: Float,
    )

    /**
     * The coordinates are columns and lines of the grid, zero-based:
     * one string per line, 'o' marks a white pixel.
     */
    private fun rows(vararg lines: String): List<Pair<Int, Int>> =
        lines.flatMapIndexed { y, line ->
            line.withIndex().mapNotNull { (x, char) -> if (char == 'o') x to y else null }
        }

    /**
     * The empty first row and the leading dots keep row 0 and column 0 for the outline; the tip
     * (0.5, 0.5) is the outline pixel diagonal to the first white one at (1, 1).
     */
    private val arrow =
        rows(
            "",
            ".o",
            ".oo",
            ".ooo",
            ".oooo",
            ".ooooo",
            ".oooooo",
            ".ooooooo",
            ".oooooooo",
            ".ooooo",
            ".oo.oo",
            ".o...oo",
            ".....oo",
            "......oo",
            "......oo",
        )

    private val hand =
        rows(
            "",
            "....oo",
            "....oo",
            "....oo",
            "....oo",
            "....oo.oo",
            "..o.oooooo.o",
            ".ooooooooooo",
            ".ooooooooooo",
            "..oooooooooo",
            "...ooooooooo",
            "...oooooooo",
            "....ooooooo",
            "....ooooooo",
        )

    private val ibeam =
        rows(
            "",
            "....ooo.ooo",
            *List(12) { ".......o" }.toTypedArray(),
            "....ooo.ooo",
        )

    /**
     * Arms along row 7 and column 7 from 1 to 14, minus 6 to 8, leave a gap around the lone center
     * pixel.
     */
    private val crosshair =
        (1..14).filter { it !in 6..8 }
            .flatMap { listOf(7 to it, it to 7) } + (7 to 7)

    /**
     * A shaft on row 7 from column 2 to 13, with heads growing from one pixel at columns 1 and 14
     * to five at columns 3 and 12; pixels repeated with the shaft merge in Shape's set.
     */
    private val resizeEw =
        (2..13).map { it to 7 } +
            listOf(1 to 0, 2 to 1, 3 to 2).flatMap { (x, r) ->
                (7 - r..7 + r).flatMap { y -> listOf(x to y, 15 - x to y) }
            }
    private val resizeNs = resizeEw.map { (x, y) -> y to x }

    /** The forbidden sign: a ring with a bar across it. */
    private val notAllowed =
        (0 until GRID).flatMap { y ->
            (0 until GRID).mapNotNull { x ->
                val dx = x - 7.5f
                val dy = y - 7.5f
                val r = hypot(dx, dy)
                // For integer pixels |dx + dy| < 1 means x + y = 15, the diagonal from top right
                // to bottom left, kept inside the ring by r < 5; (7, 8), with r ≈ 0.71, is on the
                // bar.
                if ((r > 4.4f && r < 6.6f) || (abs(dx + dy) < 1f && r < 5f)) x to y else null
            }
        }

    /**
     * The outline is each 8-neighbour of a white pixel that is not white itself and lies in the
     * grid, so no outline is drawn past the grid edge; the set merges neighbours shared by several
     * pixels.
     */
    private fun Shape(
        white: List<Pair<Int, Int>>,
        pointX: Float,
        pointY: Float,
    ): Shape {
        val whiteSet = white.toSet()
        val blackSet =
            white.flatMap { (x, y) ->
                listOf(
                    x - 1 to y - 1, x to y - 1, x + 1 to y - 1,
                    x - 1 to y, x + 1 to y,
                    x - 1 to y + 1, x to y + 1, x + 1 to y + 1,
                )
            }.filterTo(HashSet()) {
                it !in whiteSet && it.first in 0 until GRID && it.second in 0 until GRID
            }
        fun path(pixels: Collection<Pair<Int, Int>>) =
            Path().apply {
                for ((x, y) in pixels) addRect(x.toFloat(), y.toFloat(), x + 1f, y + 1f, Path.Direction.CW)
            }
        return Shape(path(whiteSet), path(blackSet), pointX, pointY)
    }

    /**
     * The order must match the kind constants, since draw indexes this list by them.
     */
    private val SHAPES =
        listOf(
            Shape(arrow, 0.5f, 0.5f),
            Shape(ibeam, 7.5f, 7.5f),
            Shape(crosshair, 7.5f, 7.5f),
            Shape(hand, 4.5f, 0.5f),
            Shape(resizeEw, 7.5f, 7.5f),
            Shape(resizeNs, 7.5f, 7.5f),
            Shape(resizeEw + resizeNs, 7.5f, 7.5f),
            Shape(notAllowed, 7.5f, 7.5f),
        )

    private val paint = Paint().apply { style = Paint.Style.FILL }

    /**
     * Draws the cursor so that the tip of the shape lands on ([x], [y]).
     * The scale is rounded down to an integer: at 28, 36 dp and a 2x density
     * that's 3 and 4, not 3.5 and 4.5. [size] in dp goes in with the
     * density [dp] of the screen; an unknown [shape] draws the arrow.
     */
    fun draw(canvas: Canvas, shape: Int, x: Float, y: Float, size: Int, dp: Float, alpha: Int = 0xFF) {
        val art = SHAPES.getOrElse(shape) { SHAPES[ARROW] }
        // Example: 20 dp at a density of 0.75 gives 15 / 16, floored to 0 and raised to 1, so the
        // pointer never vanishes.
        val scale = max(1f, floor(size * dp / GRID))
        canvas.save()
        // The position is rounded along with the scale, otherwise it slides
        // over integer coordinates, and the picture wobbles.
        canvas.translate(
            (x - art.pointX * scale).roundToInt().toFloat(),
            (y - art.pointY * scale).roundToInt().toFloat(),
        )
        canvas.scale(scale, scale)
        // Both the outline and the filling are washed with alpha:
        // a translucent cursor should be entirely such.
        paint.color = OUTLINE
        // Setting a color also sets its alpha, here opaque, so alpha has to be set after each
        // color.
        paint.alpha = alpha
        canvas.drawPath(art.outline, paint)
        paint.color = Color.WHITE
        paint.alpha = alpha
        canvas.drawPath(art.white, paint)
        canvas.restore()
    }
}
