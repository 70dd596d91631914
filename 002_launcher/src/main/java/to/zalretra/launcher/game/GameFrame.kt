/*
 * Turns a stored percentage preference into a frame size in pixels. percent accepts only Int or
 * Long multiples of STEP from LEAST to WHOLE. size scales each screen side, rounds it down to
 * even, and raises it to an orientation-dependent floor.
 */
package to.zalretra.launcher.game

import kotlin.math.roundToInt

/**
 * The size of the game's frame, in percent of the screen.
 */
object GameFrame {
    /** The whole screen, in percent. */
    const val WHOLE = 100

    /** Allowed percentages are multiples of this. */
    const val STEP = 5

    /** The smallest allowed percentage. */
    const val LEAST = 50

    // Smallest frame side in pixels, along the longer and the shorter screen side.
    const val MIN_LONG = 320

    const val MIN_SHORT = 180

    /**
     * A preference's value read strictly: anything that is not an allowed percentage is the
     * whole screen.
     */
    fun percent(value: Any?): Int {
        // Strings and floating values, such as "75" or 75.0, fall back to the whole screen.
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> return WHOLE
        }
        // 75 passes; 73 (not a multiple of 5) and 45 (below 50) both give 100.
        return if (number in LEAST.toLong()..WHOLE.toLong() && number % STEP == 0L) number.toInt()
        else WHOLE
    }

    /**
     * Width × height the game's frame is asked for inside the given surface, or null for the
     * whole screen. Sides are rounded down to even numbers and kept within the minimums and the
     * screen.
     */
    fun size(width: Int, height: Int, percent: Int): IntArray? {
        if (width <= 0 || height <= 0 || percent >= WHOLE || percent < LEAST) return null
        // The floors follow the screen's current orientation.
        val horizontal = width >= height
        val w = side(width, percent, if (horizontal) MIN_LONG else MIN_SHORT)
        val h = side(height, percent, if (horizontal) MIN_SHORT else MIN_LONG)
        // A percentage the rounding turns back into the whole screen resizes nothing.
        return if (w == width && h == height) null else intArrayOf(w, h)
    }

    private fun side(screen: Int, percent: Int, floor: Int): Int {
        // and 1.inv() clears the lowest bit: 1081 at 55% is 594.55, which rounds to 595 and then
        // 594; a floor larger than the screen is first cut to the screen.
        return ((screen * percent / 100f).roundToInt() and 1.inv())
            .coerceAtLeast(floor.coerceAtMost(screen)).coerceAtMost(screen)
    }
}
